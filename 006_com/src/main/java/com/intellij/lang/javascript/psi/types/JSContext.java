package com.intellij.lang.javascript.psi.types;

/**
 * Whether a type or member is seen statically (the class itself), on an instance, or unknown.
 */
public enum JSContext {
  STATIC, INSTANCE, UNKNOWN
}
