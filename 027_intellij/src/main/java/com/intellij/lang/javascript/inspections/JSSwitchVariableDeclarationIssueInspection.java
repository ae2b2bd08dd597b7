/*
 * Flags JavaScript switch statements in which a variable declared in one case clause is referenced
 * from a different clause. A visitor first walks every clause to gather the variables it declares
 * and their names. It then walks every clause again, resolving unqualified references whose names
 * match, and reports each variable that is reached from a clause other than its own. The
 * ignoreNonBlockScope option is read while declarations are gathered and drops function-scoped
 * declarations from consideration.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSwitchVariableDeclarationIssueInspection extends JSInspection {
  /**
   * The options checkbox is bound to this field by its name, so renaming the field breaks the
   * panel. When true, function-scoped declarations are not gathered and so are never reported.
   */
  public boolean ignoreNonBlockScope = false;

  public @Nullable JComponent createOptionsPanel() {
    return new SingleCheckboxOptionsPanel(JSBundle.message("js.variable.problems.ignore.desc"), this, "ignoreNonBlockScope");
  }

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    var visitor = new JSElementVisitor() {
      @Override
      public void visitJSSwitchStatement(JSSwitchStatement node) {
        // Two passes are needed because the full set of declared names must be known before any
        // clause's references can be filtered.
        Set<String> varNames = ContainerUtil.newHashSet();
        MultiMap<JSCaseClause, JSVariable> declaredVars = MultiMap.createSet();

        // register all variables to be able to match vars usage in case where they were declared
        for (JSCaseClause clause : node.getCaseClauses()) {
          List<JSVariable> variables = collectDeclaredVars(clause, node);

          for (JSVariable variable : variables) {
            varNames.add(variable.getName());
          }

          declaredVars.put(clause, variables);
        }

        for (JSCaseClause clause : node.getCaseClauses()) {
          Set<JSVariable> usedVars = collectUsedVars(clause, varNames);
          // A clause may use the variables it declares itself. Whatever remains was reached from
          // another clause, or resolved to a variable outside this switch that shares a gathered
          // name.
          usedVars.removeAll(declaredVars.get(clause));

          if (!usedVars.isEmpty()) {
            for (JSVariable variable : usedVars) {
              PsiElement nameIdentifier = variable.getNameIdentifier();
              assert nameIdentifier != null;

              // Linear search over all clauses for the one listing this variable. It is null when
              // none does, which getDesc renders as ???.
              JSCaseClause clauseWhereDeclared = declaredVars
                .entrySet().stream()
                .filter(e -> e.getValue().contains(variable)).map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);

              String desc = JSBundle.message("js.variable.problems.inspection.desc",
                                             variable.getName(),
                                             getDesc(clauseWhereDeclared),
                                             getDesc(clause));

              if (variable.hasBlockScope()) {
                desc += ". " + JSBundle.message("js.variable.problems.inspection.desc.ref.error");
              }
              // The problem is placed on the declaration's name, not on the use. A variable read
              // from two other clauses is therefore reported twice at the same spot.
              holder.registerProblem(nameIdentifier, desc, new LocalQuickFix[0]);
            }
          }
        }
      }

      private String getDesc(@Nullable JSCaseClause declared) {
        if (declared == null) return "???";
        if (declared.isDefault()) return "default";
        JSExpression expression = declared.getCaseExpression();
        return expression == null ? "???" : "case " + expression.getText();
      }

      private Set<JSVariable> collectUsedVars(JSCaseClause clause, Set<String> varNames) {
        Set<JSVariable> set = ContainerUtil.newHashSet();

        for (JSSourceElement statement : getStatements(clause)) {
          // Only unqualified references can name a local variable. Matching the name first avoids
          // resolving every reference, and the later type filter keeps only references that really
          // bind to a variable.
          SyntaxTraverser.psiTraverser(statement)
            .filter(JSReferenceExpression.class)
            .filter(e -> e.getQualifier() == null)
            .filter(e -> varNames.contains(e.getReferenceName()))
            .map(JSReferenceExpression::resolve)
            .filter(JSVariable.class)
            .forEach(set::add);
        }
        return set;
      }

      private List<JSVariable> collectDeclaredVars(JSCaseClause clause, JSSwitchStatement switchStatement) {
        List<JSVariable> allVars = ContainerUtil.newArrayList();
        for (JSSourceElement statement : getStatements(clause)) {
          // Nested functions are skipped so that variables local to them are not treated as
          // declared by the clause.
          List<JSVariable> variables = SyntaxTraverser.psiTraverser(statement)
            .forceIgnore(Conditions.instanceOf(JSFunction.class))
            .filter(JSVariable.class)
            .toList();
          for (JSVariable variable : variables) {
            if (!variable.hasBlockScope()) {
              if (!ignoreNonBlockScope) {
                allVars.add(variable);
              }
              continue;
            }
            // A block-scoped variable counts only when its scope is the switch itself. One
            // declared inside a block within the case stays confined to that block and cannot
            // reach another clause.
            PsiElement declarationScope = variable.getDeclarationScope();
            if (declarationScope == switchStatement) { // we don't want to report usage of vars from blocks
              allVars.add(variable);
            }
          }
        }

        return allVars;
      }

      private JSSourceElement[] getStatements(JSCaseClause clause) {
        JSSourceElement[] statements = clause.getStatementListItems();
        // A null statement list becomes an empty array so both callers can loop without a null
        // check.
        return statements == null ? JSSourceElement.EMPTY_ARRAY : statements;
      }
    };
    return visitor;
  }
}
