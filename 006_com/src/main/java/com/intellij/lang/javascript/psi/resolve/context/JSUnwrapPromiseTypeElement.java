package com.intellij.lang.javascript.psi.resolve.context;

/**
 * Asks that the types of the expression evaluated next come out with their promises unwrapped
 * (as for {@code await x}).
 */
public final class JSUnwrapPromiseTypeElement implements JSApplyContextElement {
  public static final JSUnwrapPromiseTypeElement INSTANCE = new JSUnwrapPromiseTypeElement();

  private JSUnwrapPromiseTypeElement() {
  }
}
