package com.intellij.lang.javascript.psi;

/** A call or a constructor call: f(...), new F(...). */
public interface JSCallLikeExpression extends JSExpression {
  JSExpression getMethodExpression();

  JSArgumentList getArgumentList();

  JSExpression[] getArguments();
}
