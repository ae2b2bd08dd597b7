package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The node of JSThisExpression in the JavaScript tree. */
public class JSThisExpressionImpl extends JSExpressionImpl implements JSThisExpression {
  public JSThisExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * What {@code this} stands for: the class whose member holds it (arrow functions pass through), otherwise the
   * nearest enclosing function that is not an arrow function; null at the top level of a file.
   */
  public static @Nullable PsiElement resolveThisContext(@NotNull JSThisExpression expression) {
    PsiElement element = expression.getContext();
    while (element != null && !(element instanceof PsiFile)) {
      if (element instanceof JSClass) return element;
      if (element instanceof JSFunction && !((JSFunction)element).isArrowFunction()) {
        PsiElement owner = element.getContext();
        return owner instanceof JSClass ? owner : element;
      }
      element = element.getContext();
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSThisExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
