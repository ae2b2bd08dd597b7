package com.intellij.lang.javascript.ecmascript6.types;

/**
 * How well an overload fits a call, best first: JSTypeSignatureChooser keeps the candidates whose
 * priority orders lowest, so the order of the constants is part of the contract. UNKNOWN stays
 * last, since it is the starting value every real priority beats.
 */
public enum OverloadPriority {
  ASSIGNABLE_EXACT,
  ASSIGNABLE,
  ASSIGNABLE_WITHOUT_RETURN_TYPE_CHECK,
  ASSIGNABLE_WITHOUT_PARAMETER_CHECK,
  NOT_ASSIGNABLE_SAME_PARAMETERS_LENGTH,
  NOT_ASSIGNABLE_PARAMETERS,
  INCORRECT_GENERICS_LENGTH,
  INCORRECT_PARAMETERS_LENGTH,
  UNKNOWN;

  /** The arguments fit, as far as the checks that ran could tell. */
  public boolean isAssignable() {
    return compareTo(ASSIGNABLE_WITHOUT_PARAMETER_CHECK) <= 0;
  }
}
