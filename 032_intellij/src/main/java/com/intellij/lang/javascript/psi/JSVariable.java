package com.intellij.lang.javascript.psi;

/** A variable, constant, field or parameter (members in {@link JSFieldVariable}). */
public interface JSVariable extends JSFieldVariable {
  /** The var, let or const statement that declares the variable, or null. */
  default @org.jetbrains.annotations.Nullable JSVarStatement getStatement() {
    com.intellij.psi.PsiElement parent = getParent();
    return parent instanceof JSVarStatement ? (JSVarStatement)parent : null;
  }

  /** The element the variable is declared in: its block, switch or loop for a block-scoped variable, otherwise the nearest function or file. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getDeclarationScope() {
    if (hasBlockScope()) {
      com.intellij.psi.PsiElement block = com.intellij.psi.util.PsiTreeUtil.getParentOfType(this, JSBlockStatement.class, JSSwitchStatement.class, JSLoopStatement.class);
      if (block != null) return block;
    }
    return com.intellij.psi.util.PsiTreeUtil.getParentOfType(this, JSExecutionScope.class);
  }

  /** The initializer where it is a function expression (var f = function() {}), else null. */
  default @org.jetbrains.annotations.Nullable JSFunctionExpression tryGetFunctionExpressionInitializer() {
    JSExpression initializer = getInitializer();
    return initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
  }

  /** The text of the type the variable declares, or null where it declares none. */
  default @org.jetbrains.annotations.Nullable String getTypeString() {
    com.intellij.psi.PsiElement typeElement = getTypeElement();
    return typeElement != null ? typeElement.getText() : null;
  }
}
