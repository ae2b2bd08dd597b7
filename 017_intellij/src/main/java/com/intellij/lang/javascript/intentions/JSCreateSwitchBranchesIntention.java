/*
 * Fills a switch with case clauses for the values of the switched expression's type: string
 * literal types, TypeScript enum members and enum literals, including those inside unions.
 * findSwitch locates the switch from the caret element, and findTypeForCases expands its
 * discriminant's type. getAllCaseVariants turns that type into an ordered list of case texts, each
 * paired with the text offset of an existing matching clause, or -1 when no clause covers it.
 * isAvailable offers the action when this list has at least one entry. invoke then inserts a "case
 * X: break;" clause for each entry marked -1.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TIntObjectHashMap;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCreateSwitchBranchesIntention extends JavaScriptIntention {
  /**
   * Localized label returned both as the family name and as the action text.
   */
  private final String myText = JSBundle.message("js.create.switch.cases");

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    JSSwitchStatement statement = findSwitch(element);
    JSType cases = findTypeForCases(statement);
    // The type is expected to be non-null here, because isAvailable only enables the action when
    // this type yields variants.
    assert cases != null;
    // Variants keep the order of the type's members, and the code style's quote character is used
    // so inserted string cases match the file.
    List<Pair<Integer, String>> variants = getAllCaseVariants(cases, getExistingVariants(statement), JSCodeStyleSettings.getQuote(statement));

    // Offsets of existing clauses are turned into smart pointers before any edit, because
    // inserting clauses shifts text offsets and the raw offsets would then point at the wrong
    // elements.
    TIntObjectHashMap<SmartPsiElementPointer> pointers = new TIntObjectHashMap<>();
    PsiFile file = element.getContainingFile();
    for (Pair<Integer, String> variant : variants) {
      int first = variant.first;
      // Only variants already covered by a clause carry an offset; missing ones (-1) have nothing
      // to point at.
      if (first == -1) continue;
      PsiElement psi = file.findElementAt(first);
      // The offset is the clause's text offset, so the leaf found there lies inside the clause and
      // climbing to JSCaseClause recovers it.
      JSCaseClause caseClause = PsiTreeUtil.getParentOfType(psi, JSCaseClause.class);
      if (caseClause == null) continue;
      pointers.put(first, SmartPointerManager.createPointer(caseClause));
    }

    {
      PsiElement lBrace = findLBrace(statement);
      // A switch without a body, such as "switch (x)", is reparsed with "{}" appended and replaces
      // the original, so there is a brace to insert after.
      if (lBrace == null) {
        String statementText = statement.getText() + "{}";
        statement = (JSSwitchStatement)JSChangeUtil.replaceStatement(statement, (JSSwitchStatement)Objects.requireNonNull(
          JSChangeUtil.createStatementFromTextWithContext(statementText, statement)).getPsi());
        lBrace = findLBrace(statement);
      }

      // anchor is the element that new clauses are added after: first the left brace, then each
      // clause just inserted, so consecutive missing variants keep their order. anchorOffset holds
      // the offset of the existing variant seen immediately before.
      PsiElement anchor = lBrace;
      int anchorOffset = -1;
      // a missing variant goes right after the preceding existing clause if that clause ends with break
      for (Pair<Integer, String> variant : variants) {
        if (variant.first != -1) {
          anchorOffset = variant.first;
          continue;
        }
        // Example: for enum E {A, B, C} with only "case E.B: break;" present, the variants are
        // A(-1), B(offset), C(-1). A goes after the brace, and C goes after the B clause because
        // that clause ends with break. Without that break, C would follow the inserted A clause,
        // ahead of B.
        if (anchorOffset != -1) {
          SmartPsiElementPointer pointer = pointers.get(anchorOffset);
          if (pointer != null) {
            PsiElement clause = pointer.getElement();
            if (clause instanceof JSCaseClause && exitsWithBreak((JSCaseClause)clause)) {
              anchor = clause;
            }
          }
        }
        // Reset so that only a missing variant directly after an existing one can move to that
        // clause; later ones chain after the clause just added, which addAfter returns.
        anchorOffset = -1;
        anchor = statement.addAfter(createCaseClause(variant.second, statement), anchor);
      }
    }
  }

  /**
   * True only when the clause's last statement is a break. An empty clause returns false, so a
   * missing variant is not placed after an empty or fall-through clause.
   */
  private static boolean exitsWithBreak(@NotNull JSCaseClause clause) {
    JSStatement[] statements = clause.getStatements();
    return statements.length >= 1 && statements[statements.length - 1] instanceof JSBreakStatement;
  }


  /**
   * Scans only the direct children of the holder, so braces of nested blocks are never returned;
   * null when the switch has no body.
   */
  @Nullable
  private static PsiElement findLBrace(@NotNull JSElement holder) {
    for (PsiElement child = holder.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode().getElementType() == JSTokenTypes.LBRACE) {
        return child;
      }
    }
    return null;
  }

  /**
   * Parses a throwaway switch with the given case text in the context of the target and returns
   * its only clause, whose body is a single break.
   */
  private static JSCaseClause createCaseClause(@NotNull String variant, @NotNull PsiElement context) {
    ASTNode statement = JSChangeUtil.createStatementFromTextWithContext("switch (q) {case " + variant + ": break; }", context);
    assert statement != null;
    JSSwitchStatement psi = (JSSwitchStatement)statement.getPsi();
    assert psi != null;
    return psi.getCaseClauses()[0];
  }

  /**
   * Each entry pairs a case text with the text offset of the first existing clause matching that
   * value, or -1. String literal types become quoted, escaped literals, and an enum literal yields
   * itself. An enum type yields one entry per named member in field order, and unions recurse per
   * member type. Any other type adds nothing, so a plain string or number type gives an empty
   * list.
   */
  @NotNull
  public static List<Pair<Integer, String>> getAllCaseVariants(@Nullable JSType cases,
                                                               @NotNull List<Pair<Integer, JSType>> existingVariants,
                                                               @Nullable String quote) {
    List<Pair<Integer, String>> result = ContainerUtil.newArrayList();
    if (cases instanceof JSStringLiteralTypeImpl) {
      String literal = ((JSStringLiteralTypeImpl)cases).getLiteral();
      Pair<Integer, JSType> firstMatchingLiteral = getFirstMatchingLiteral(existingVariants, literal);
      // With no quote style, as when called from isAvailable, double quotes are used; only the
      // first character of quote is passed to the escaping call.
      if (quote == null) quote = "\"";
      StringBuilder escapedValue = new StringBuilder();
      JSStringUtil.escapeSimpleStringChars(literal, quote.charAt(0), true, false, false, escapedValue);
      String value = quote + escapedValue + quote;
      result.add(Pair.create(firstMatchingLiteral != null ? firstMatchingLiteral.first : -1, value));
    } else if (cases instanceof JSResolvableType) {
      JSResolvedTypeInfo typeInfo = ((JSResolvableType)cases).resolveType();
      if (typeInfo.isEnumLiteral()) {
        result.add(getWithOffset(existingVariants, cases));
      }
      else if (typeInfo.isEnum()) {
        TypeScriptEnum enumerator = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        // Members without a name are skipped. Each remaining member becomes an enum literal type,
        // and its code text serves as the case text.
        if (enumerator != null)
          for (JSField f : enumerator.getFields()) {
            String name = f.getName();
            if (name != null) {
              result.add(getWithOffset(existingVariants, JSNamedTypeFactory.createEnumLiteralType((JSResolvableType)cases, f)));
            }
          }
      }
    }
    else if (cases instanceof JSUnionType) {
      for (JSType type : ((JSUnionType)cases).getTypes()) {
        result.addAll(getAllCaseVariants(type, existingVariants, quote));
      }
    }
    return result;
  }

  @NotNull
  private static Pair<Integer, String> getWithOffset(@NotNull List<Pair<Integer, JSType>> existingVariants, @NotNull JSType type) {
    Pair<Integer, JSType> firstMatchingLiteral = existingVariants.stream().
      filter((v) -> v.second.isEquivalentTo(type, null)).
      findFirst().orElse(null);
    return Pair.create(firstMatchingLiteral != null ? firstMatchingLiteral.first : -1, type.getTypeText(JSType.TypeTextFormat.CODE));
  }

  @Nullable
  private static Pair<Integer, JSType> getFirstMatchingLiteral(@NotNull List<Pair<Integer, JSType>> existingVariants, @Nullable final String literal) {
    return existingVariants.stream().
      filter(v -> (v.second instanceof JSStringLiteralTypeImpl && Objects.equals(((JSStringLiteralTypeImpl)v.second).getLiteral(), literal))).
      findFirst().orElse(null);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    JSSwitchStatement statement = findSwitch(element);

    // The quote style changes only the text, not whether the list is empty, so none is looked up
    // here.
    return !getAllCaseVariants(findTypeForCases(statement), getExistingVariants(statement), null).isEmpty();
  }

  @NotNull
  private static List<Pair<Integer, JSType>> getExistingVariants(@Nullable JSSwitchStatement statement) {
    if (statement == null) return ContainerUtil.emptyList();
    List<Pair<Integer, JSType>> existingTypes = ContainerUtil.newArrayList();
    for (JSCaseClause clause : statement.getCaseClauses()) {
      // Clauses whose expression type cannot be computed are left out, so they never count as
      // covering a variant.
      JSType t = JSResolveUtil.getExpressionJSType(clause.getCaseExpression());
      if (t != null)
        existingTypes.add(Pair.create(clause.getTextOffset(), t));
    }
    return existingTypes;
  }

  @Nullable
  private static JSType findTypeForCases(@Nullable JSSwitchStatement statement) {
    // Null when there is no switch or no discriminant expression; otherwise the discriminant's
    // type, expanded for case generation.
    if (statement == null) return null;
    JSExpression expression = statement.getSwitchExpression();
    if (expression == null) return null;
    JSType jsType = JSResolveUtil.getExpressionJSType(expression);
    return expandTypeForSwitch(jsType);
  }

  @Nullable
  public static JSType expandTypeForSwitch(@Nullable JSType jsType) {
    // The type is expanded and optimized recursively, fully substituted if substitution is still
    // incomplete, and then reduced by getValuableType.
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(jsType);
    if (type instanceof JSTypeWithIncompleteSubstitution)
      type = ((JSTypeWithIncompleteSubstitution)type).substituteCompletely();
    return JSTypeUtils.getValuableType(type);
  }

  @Nullable
  private static JSSwitchStatement findSwitch(@NotNull PsiElement element) {
    // From a leaf token: whitespace or a brace directly inside the switch, the switch keyword, or
    // a closing parenthesis whose parent is the switch select that switch. Case and break keywords
    // select the nearest enclosing switch.
    if (element instanceof LeafPsiElement) {
      IElementType elementType = ((LeafPsiElement)element).getElementType();
      if (element instanceof PsiWhiteSpace || elementType == JSTokenTypes.LBRACE || elementType == JSTokenTypes.RBRACE) {
        PsiElement parent = element.getParent();
        if (parent instanceof JSSwitchStatement) {
          return (JSSwitchStatement)parent;
        }
      }

      if (elementType == JSTokenTypes.SWITCH_KEYWORD) {
        return ObjectUtils.tryCast(element.getParent(), JSSwitchStatement.class);
      }
      if (elementType == JSTokenTypes.RPAR) {
        JSSwitchStatement statement = ObjectUtils.tryCast(element.getParent(), JSSwitchStatement.class);
        if (statement != null) return statement;
      } else if (elementType == JSTokenTypes.CASE_KEYWORD || elementType == JSTokenTypes.BREAK_KEYWORD) {
        return PsiTreeUtil.getParentOfType(element, JSSwitchStatement.class);
      }
    }
    // Otherwise climb to the outermost expression around the caret, and accept the switch only
    // when that expression is its discriminant, so a caret in an expression inside a case body
    // does not count.
    JSExpression expression = PsiTreeUtil.getParentOfType(element, JSExpression.class);
    while (expression != null && expression.getParent() instanceof JSExpression) {
      expression = (JSExpression)expression.getParent();
    }
    if (expression == null) return null;
    JSSwitchStatement parentSwitch = PsiTreeUtil.getParentOfType(expression, JSSwitchStatement.class);
    return parentSwitch != null && parentSwitch.getSwitchExpression() == expression ? parentSwitch : null;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return myText;
  }

  @Override
  @NotNull
  public String getText() {
    return myText;
  }
}
