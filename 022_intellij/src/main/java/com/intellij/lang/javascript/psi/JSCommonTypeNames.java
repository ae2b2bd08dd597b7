package com.intellij.lang.javascript.psi;

/** Names of types that the language itself defines. */
public final class JSCommonTypeNames {
  private JSCommonTypeNames() {
  }

  /** The results of the typeof operator. */
  public static final String[] TYPEOF_VALUES = {"string", "number", "bigint", "boolean", "symbol", "undefined", "object", "function"};
}
