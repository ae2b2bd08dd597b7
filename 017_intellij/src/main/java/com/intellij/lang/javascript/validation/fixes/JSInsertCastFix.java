package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Wraps the expression of a type mismatch in a cast to the expected type, in the form the dialect writes casts. */
public class JSInsertCastFix implements LocalQuickFix {
  private final String myType;
  private final @Nullable DialectOptionHolder myDialect;

  /** A cast in the call form of ActionScript. */
  public JSInsertCastFix(@NotNull String type) {
    this(type, null);
  }

  public JSInsertCastFix(@NotNull String type, @Nullable DialectOptionHolder dialect) {
    myType = type;
    myDialect = dialect;
  }

  /**
   * The text of the expression cast to the type: "expr as Type" in TSX, "&lt;Type&gt;expr" in
   * TypeScript, "Type(expr)" elsewhere.
   */
  public static @NotNull String getCast(@NotNull String type, @NotNull String expressionText, @Nullable DialectOptionHolder dialect,
                                        @Nullable PsiFile file) {
    if (dialect != null && dialect.isTSX) return expressionText + " as " + type;
    if (dialect != null && dialect.isTypeScript) return "<" + type + ">" + expressionText;
    return type + "(" + expressionText + ")";
  }

  @Override
  public @NotNull String getName() {
    return JSBundle.message("javascript.fix.insert.cast", myType);
  }

  @Override
  public @NotNull String getFamilyName() {
    return JSBundle.message("javascript.fix.insert.cast.family");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    if (!(element instanceof JSExpression)) return;
    String text = getCast(myType, element.getText(), myDialect, element.getContainingFile());
    ASTNode node = JSChangeUtil.createExpressionFromText(project, text);
    PsiElement cast = node == null ? null : node.getPsi();
    if (cast instanceof JSExpression) JSChangeUtil.replaceExpression((JSExpression)element, (JSExpression)cast);
  }
}
