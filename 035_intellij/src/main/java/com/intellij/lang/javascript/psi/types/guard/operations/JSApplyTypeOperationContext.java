package com.intellij.lang.javascript.psi.types.guard.operations;

/** What a narrowing operation of a type guard reads from the guard that applies it. */
public interface JSApplyTypeOperationContext {
  /** Whether null and undefined are kept apart from the other types (the strictNullChecks option). */
  boolean strictNullChecks();
}
