package com.intellij.lang.javascript.psi;

/** Which expected type of an expression is asked for. */
public enum JSExpectedTypeKind {
  EXPECTED,
  CONTEXTUAL,
  CONTEXTUAL_WITH_OVERLOADS,
  CONTEXTUAL_FOR_PARAMETER,
  WIDENING,
  TYPE_CHECKING
}
