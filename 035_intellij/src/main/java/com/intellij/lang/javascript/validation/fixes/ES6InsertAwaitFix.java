/*
 * A quick fix that replaces a stored expression with "await " plus the expression's text,
 * optionally in parentheses, parsed again in the expression's own context. The constructor fixes
 * the expression and the parenthesis choice; applyFix later builds the text through getAwaitText
 * and swaps in the parsed node.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** Puts "await" before an expression whose promise is not awaited; in parentheses where the await must stay one operand. */
public class ES6InsertAwaitFix implements LocalQuickFix {
  private final JSExpression myExpression;
  /**
   * When true, the await expression is wrapped so that it parses as a single operand.
   */
  private final boolean myAddParens;

  public ES6InsertAwaitFix(@NotNull JSExpression expression, boolean addParens) {
    myExpression = expression;
    myAddParens = addParens;
  }

  /** The text that replaces the expression. */
  static @NotNull String getAwaitText(@NotNull String expressionText, boolean addParens) {
    String text = "await " + expressionText;
    // For example, "fetch()" gives "(await fetch())" with addParens and "await fetch()" without.
    return addParens ? "(" + text + ")" : text;
  }

  @Override
  public @NotNull String getFamilyName() {
    return JSBundle.message("javascript.fix.insert.await");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The expression may have been removed or reparsed since the fix was made; an invalid element
    // is left untouched.
    if (!myExpression.isValid()) return;
    ASTNode node = JSChangeUtil.createExpressionWithContext(getAwaitText(myExpression.getText(), myAddParens), myExpression);
    PsiElement awaited = node == null ? null : node.getPsi();
    // The swap happens only when parsing yields an expression; a null node or any other element
    // makes the fix do nothing.
    if (awaited instanceof JSExpression) JSChangeUtil.replaceExpression(myExpression, (JSExpression)awaited);
  }
}
