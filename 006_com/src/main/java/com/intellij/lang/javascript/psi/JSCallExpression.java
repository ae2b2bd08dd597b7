package com.intellij.lang.javascript.psi;

/** A call, f(...). */
public interface JSCallExpression extends JSCallLikeExpression, JSCallItem {
  @Override
  default boolean isNewExpression() {
    return this instanceof JSNewExpression;
  }

  /** The expression called. */
  JSExpression getMethodExpression();

  JSExpression[] getArguments();

  /** Whether this is a CommonJS require(...) call. */
  boolean isRequireCall();
}
