package com.intellij.lang.javascript.psi;

/** A call, f(...). */
public interface JSCallExpression extends JSCallLikeExpression, JSCallItem, JSImplicitElementProvider, com.intellij.pom.Navigatable,
                                          JSElvisOwner {
  @Override
  default boolean isNewExpression() {
    return this instanceof JSNewExpression;
  }

  /** The expression called. */
  JSExpression getMethodExpression();

  /** The expression called, read without loading the tree where the stub holds it (as {@link #getMethodExpression()}). */
  default JSExpression getStubSafeMethodExpression() {
    return getMethodExpression();
  }

  JSExpression[] getArguments();

  /** Whether this is a CommonJS require(...) call. */
  boolean isRequireCall();

  /** Whether this is an AMD define(...) call. */
  default boolean isDefineCall() {
    return com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil.isDefineCall(this);
  }

  /** The implicit elements and type relations the call declares, null if none. */
  @org.jetbrains.annotations.Nullable
  com.intellij.lang.javascript.psi.stubs.JSElementIndexingData getIndexingData();
}
