package com.intellij.lang.javascript.psi.types;

/**
 * Where a named type is looked at: on an instance, on the class itself, on its prototype, or unknown.
 */
public enum JSTypeContext {
  INSTANCE, STATIC, PROTOTYPE, UNKNOWN
}
