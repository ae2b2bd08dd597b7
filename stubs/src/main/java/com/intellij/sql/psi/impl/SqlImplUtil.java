// Stand-in for the host: PSI helpers of the SQL language engine.
package com.intellij.sql.psi.impl;

import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.SqlTableType;
import com.intellij.sql.psi.SqlReferenceList;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.ResolveState;
import com.intellij.database.model.ObjectKind;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class SqlImplUtil {
  private SqlImplUtil() {
  }

  /** The element's parents, nearest first (the element itself excluded). */
  public static @NotNull JBIterable<PsiElement> sqlParents(@Nullable PsiElement element) {
    List<PsiElement> parents = new ArrayList<>();
    for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
      parents.add(e);
    }
    return JBIterable.from(parents);
  }

  public static @Nullable PsiElement sqlParent(@Nullable PsiElement element) {
    return element == null ? null : element.getParent();
  }

  /** A column of a computed row type. */
  public static final class Column {
    public final String name;
    public final SqlType type;
    public final PsiElement element;
    public final PsiElement sourceElement;

    public Column(@NotNull String name, @NotNull SqlType type, @Nullable PsiElement element, @Nullable PsiElement sourceElement) {
      this.name = name;
      this.type = type;
      this.element = element;
      this.sourceElement = sourceElement;
    }
  }

  public static @NotNull SqlTableType createType(@NotNull List<Column> columns, @Nullable PsiElement qualifier) {
    return new SqlTableTypeBase(columns, qualifier);
  }

  /** The dialect of the element's file; this host's engine knows no dialect. */
  public static @NotNull SqlLanguageDialect getSqlDialectSafe(@Nullable PsiElement element) {
    return UNKNOWN_DIALECT;
  }

  private static final SqlLanguageDialect UNKNOWN_DIALECT = new SqlLanguageDialect("SQL-unknown") {};

  /** The first child of the element whose node has the type. */
  public static @Nullable PsiElement getChildOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    for (PsiElement child = element == null ? null : element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PsiUtilCore.getElementType(child) == type) return child;
    }
    return null;
  }

  /** The references of a reference list, in order. */
  public static @NotNull List<SqlReferenceExpression> getReferenceList(@NotNull SqlReferenceList list) {
    return PsiTreeUtil.getChildrenOfTypeAsList(list, SqlReferenceExpression.class);
  }

  /** Whether the processor looks for objects of one of the kinds; this host's processors look for none. */
  public static boolean isProcessingOneOf(@NotNull PsiScopeProcessor processor, @Nullable ObjectKind @NotNull ... kinds) {
    return false;
  }

  /** Passes the names visible through the FROM expression; this host's engine resolves none. */
  public static boolean processFromReferences(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state,
                                              @Nullable SqlExpression fromExpression, @NotNull PsiElement place,
                                              @Nullable PsiElement lastParent) {
    return true;
  }

  /** Passes the names visible through the reference's qualifier; this host's engine resolves none. */
  public static boolean processQualifier(@NotNull SqlReferenceExpression expression, @NotNull PsiScopeProcessor processor,
                                         @NotNull ResolveState state, @NotNull PsiElement place) {
    return true;
  }

  /** Passes the columns of the expression's type; this host's engine types nothing. */
  public static boolean processDeclarationsInType(@NotNull SqlExpression expression, @NotNull PsiScopeProcessor processor,
                                                  @NotNull ResolveState state, @NotNull PsiElement place) {
    return true;
  }

  /** True when not resolving (all variants count), without a name, or when the names match ignoring case. */
  public static boolean equalsInsensitiveOrTrue(@Nullable String name, @Nullable String other, boolean resolve) {
    return !resolve || name == null || name.equalsIgnoreCase(other);
  }

  /** The kind of the object the element's qualifier resolves to; this host's engine resolves none. */
  public static @Nullable ObjectKind getQualifierKind(@NotNull PsiElement element) {
    return null;
  }

  /** The direct children of the element. */
  public static @NotNull JBIterable<PsiElement> childrenIt(@Nullable PsiElement element) {
    List<PsiElement> children = new ArrayList<>();
    for (PsiElement c = element == null ? null : element.getFirstChild(); c != null; c = c.getNextSibling()) children.add(c);
    return JBIterable.from(children);
  }

  /** The direct children of the element. */
  public static @NotNull JBIterable<PsiElement> sqlChildren(@Nullable PsiElement element) {
    return childrenIt(element);
  }

  /** The element and everything below it, in pre-order. */
  public static @NotNull SqlTraverser sqlTraverser(@Nullable PsiElement root) {
    return new SqlTraverser(root, e -> true);
  }

  /** The SQL elements of the file, in pre-order. */
  public static @NotNull JBIterable<SqlElement> sqlElements(@NotNull com.intellij.sql.psi.SqlFile file) {
    return sqlTraverser(file).filter(SqlElement.class);
  }

  /** A pre-order walk of a tree that enters only the elements the expand condition accepts. */
  public static final class SqlTraverser extends JBIterable<PsiElement> {
    private final PsiElement myRoot;

    private SqlTraverser(@Nullable PsiElement root, @NotNull com.intellij.openapi.util.Condition<? super PsiElement> expand) {
      super(walk(root, expand));
      myRoot = root;
    }

    private static List<PsiElement> walk(@Nullable PsiElement root, @NotNull com.intellij.openapi.util.Condition<? super PsiElement> expand) {
      List<PsiElement> result = new ArrayList<>();
      if (root == null) return result;
      java.util.ArrayDeque<PsiElement> stack = new java.util.ArrayDeque<>();
      stack.push(root);
      while (!stack.isEmpty()) {
        PsiElement e = stack.pop();
        result.add(e);
        if (e != root && !expand.value(e)) continue;
        List<PsiElement> children = childrenIt(e).toList();
        for (int i = children.size() - 1; i >= 0; i--) stack.push(children.get(i));
      }
      return result;
    }

    public @NotNull SqlTraverser expand(@NotNull com.intellij.openapi.util.Condition<? super PsiElement> condition) {
      return new SqlTraverser(myRoot, condition);
    }
  }

  /** The SQL type of a typed object; this host's engine types nothing. */
  public static @NotNull SqlType getSqlType(@NotNull com.intellij.database.model.DasTypedObject object, @NotNull SqlLanguageDialect dialect,
                                            @Nullable PsiElement context) {
    return SqlType.UNKNOWN;
  }

  /** The SQL type of a column; this host's engine types nothing. */
  public static @NotNull SqlType getSqlType(@NotNull com.intellij.database.model.DasColumn column, @NotNull SqlLanguageDialect dialect,
                                            @Nullable PsiElement context) {
    return SqlType.UNKNOWN;
  }

  /** The SQL type of a user-defined type; this host's engine types nothing. */
  public static @NotNull SqlType getSqlType(@NotNull com.intellij.database.model.DasUserDefinedType type, @Nullable PsiElement context,
                                            @NotNull SqlLanguageDialect dialect) {
    return SqlType.UNKNOWN;
  }

  /** The row type of a select list; this host's engine types nothing. */
  public static @NotNull SqlTableType getSelectType(@NotNull List<? extends SqlExpression> expressions, @Nullable PsiElement context) {
    return SqlTableTypeBase.EMPTY_TABLE;
  }
}
