package com.intellij.lang.javascript.psi.resolve.context;

/**
 * Marks that the qualifier being evaluated is used in a static context (its class itself, not an
 * instance of it).
 */
public final class JSApplyStaticContextElement implements JSApplyContextElement {
  public static final JSApplyStaticContextElement INSTANCE = new JSApplyStaticContextElement();

  private JSApplyStaticContextElement() {
  }
}
