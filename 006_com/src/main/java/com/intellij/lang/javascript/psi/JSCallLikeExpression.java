package com.intellij.lang.javascript.psi;

/** A call or a constructor call: f(...), new F(...). */
public interface JSCallLikeExpression extends JSExpression, JSCallItem {
  JSExpression getMethodExpression();

  JSArgumentList getArgumentList();

  JSExpression[] getArguments();
}
