package com.intellij.lang.javascript.psi.types;

/**
 * Whether a type or member is seen statically (the class itself), on an instance, or unknown.
 */
public enum JSContext {
  STATIC, INSTANCE, UNKNOWN;

  /** An unknown context is compatible with any; otherwise the contexts must be the same. */
  public boolean isCompatibleWith(JSContext other) {
    return this == UNKNOWN || other == UNKNOWN || this == other;
  }
}
