package com.intellij.lang.javascript.psi;

/** Which expected type of an expression is asked for. */
public enum JSExpectedTypeKind {
  EXPECTED,
  CONTEXTUAL,
  CONTEXTUAL_WITH_OVERLOADS,
  CONTEXTUAL_FOR_PARAMETER,
  WIDENING,
  TYPE_CHECKING;

  /** Whether the type the context gives is asked for (any contextual kind). */
  public boolean isContextual() {
    return this == CONTEXTUAL || this == CONTEXTUAL_WITH_OVERLOADS || this == CONTEXTUAL_FOR_PARAMETER;
  }

  /**
   * The kind to ask with one level deeper into generic inference. The kinds carry no depth, so it is
   * the same kind, and the depth is bounded by the evaluation's complexity budget instead.
   */
  public JSExpectedTypeKind increaseInferenceDepth() {
    return this;
  }

  /** Whether generic inference went too deep to go on; the kinds carry no depth, so never. */
  public boolean isInferenceDepthExceeded() {
    return false;
  }
}
