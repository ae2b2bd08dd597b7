/*
 * Reports SQL variable, parameter and argument definitions that nothing references except
 * themselves. For each dialect, an annotation visitor checks every definition against a series of
 * early-return exclusions based on node type, DBMS and enclosing scope. Definitions that pass
 * these checks go to foundAnyRefs, which searches their use scope for references. If no reference
 * is found, the visitor records a problem that highlights the name in the same way as an unused
 * symbol.
 */
package com.intellij.sql.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.database.Dbms;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.util.DasUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.SqlMessages;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlCreateStatement;
import com.intellij.sql.psi.SqlReturnsClause;
import com.intellij.sql.psi.SqlVariableDefinition;
import com.intellij.sql.psi.impl.SqlBlockStatementImpl;
import com.intellij.sql.psi.impl.SqlImplUtil;
import com.intellij.sql.psi.impl.SqlObjectAttributeDefinitionImpl;
import com.intellij.sql.psi.impl.SqlProcedureDefinitionImpl;
import com.intellij.sql.psi.impl.SqlStatementImpl;
import com.intellij.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlUnusedVariableInspection extends SqlInspectionBase {
  @NotNull
  public String getDisplayName() {
    return SqlMessages.message("inspection.name.unused");
  }

  @Override
  @Nullable
  protected SqlAnnotationVisitor createAnnotationVisitor(@NotNull SqlLanguageDialectEx dialect, @NotNull InspectionManager manager, @NotNull List<ProblemDescriptor> result, boolean onTheFly) {
    Dbms dbms = dialect.getDbms();
    return new SqlAnnotationVisitor(manager, dialect, result) {
      @Override
      public void visitSqlVariableDefinition(SqlVariableDefinition definition) {
        // Returns clauses and object attribute definitions are never reported, whatever the
        // dialect.
        if (definition instanceof SqlReturnsClause) {
          return;
        }

        if (definition instanceof SqlObjectAttributeDefinitionImpl) {
          return;
        }

        // Exasol script arguments and PostgreSQL OUT arguments are exempt, so they are skipped
        // even when nothing reads them.
        if (dbms.isExasol() && DasUtil.getKind(definition.getDasParent()) == ObjectKind.SCRIPT) {
          return;
        }

        if (dbms.isPostgres() && definition instanceof DasArgument && ((DasArgument)definition).getArgumentDirection() == DasArgument.Direction.OUT) {
          return;
        }

        // The nearest enclosing file, CREATE statement, procedure definition or block is the scope
        // used by the checks below; without one, nothing is reported.
        PsiElement scope = PsiTreeUtil.getParentOfType(definition, new Class[]{PsiFile.class, SqlCreateStatement.class, SqlProcedureDefinitionImpl.class, SqlBlockStatementImpl.class});
        if (scope == null) {
          return;
        }

        if (scope instanceof SqlProcedureDefinitionImpl) {
          // The first child that is either a statement or a lazily parsed element counts as the
          // procedure body. A procedure with no such child, or whose lazy body has no lazy
          // children, has nothing to search, so its definitions are left alone.
          PsiElement body = (PsiElement)SqlImplUtil.sqlChildren(scope).filter(Conditions.instanceOf(new Class[]{SqlStatementImpl.class, LazyParseableElement.class})).first();
          // 没有body的情况
          if (body == null || body instanceof LazyParseableElement && SqlImplUtil.sqlChildren(body).filter(LazyParseableElement.class).isEmpty()) {
            return;
          }
        }

        // Parameters are reported only when they belong to a CREATE statement or a procedure
        // definition; for example, a parameter whose nearest scope is a block is skipped.
        if (definition.getNode().getElementType() == SqlCompositeElementTypes.SQL_PARAMETER_DEFINITION && !(scope instanceof SqlCreateStatement) && !(scope instanceof SqlProcedureDefinitionImpl)) {
          return;
        }

        // References whose element is the definition itself are ignored, so a definition found
        // only by a self-reference still counts as unused.
        if (SqlUnusedVariableInspection.foundAnyRefs(definition, (e) -> {
          return e == definition;
        }, definition.getUseScope())) {
          return;
        }

        // The name element is highlighted when there is one, and otherwise the whole definition
        // is. The kind's enum name is lower-cased and then capitalized, so a VARIABLE named x
        // gives "Variable x is never used".
        PsiElement element = (PsiElement)ObjectUtils.chooseNotNull(definition.getNameElement(), definition);
        this.addDescriptor(this.myManager.createProblemDescriptor(element, StringUtil.capitalize(StringUtil.toLowerCase(definition.getKind().name())) + " " + definition.getName() + " is never used", true, ProblemHighlightType.LIKE_UNUSED_SYMBOL, onTheFly, new LocalQuickFix[0]));
      }
    };
  }

  /**
   * Walks the references in the given scope and passes over those whose element the skip condition
   * accepts. At the first reference it does not skip, it returns false from the processor, which
   * stops the search. A Ref carries the flag out of the lambda, and the result is false when the
   * scope has no references or the condition skips them all.
   */
  static boolean foundAnyRefs(PsiElement element, Condition<? super PsiElement> skip, SearchScope searchScope) {
    Ref<Boolean> found = Ref.create(false);
    ReferencesSearch.search(element, searchScope).forEach((ref) -> {
      if (skip.value(ref.getElement())) {
        return true;
      } else {
        found.set(true);
        return false;
      }
    });
    return found.get();
  }
}
