package com.intellij.lang.javascript.ecmascript6.types;

/**
 * How hard JSTypeSignatureChooser checks the overloads of a call: FULL checks every candidate's
 * arguments, NO_INFERRED_RETURN_TYPE_CHECK does too but stops before inferred return types of
 * function arguments, UNIQUE takes a single candidate as it is, NO_RESOLVE checks arity only.
 */
public enum OverloadStrictness {
  FULL(true),
  NO_INFERRED_RETURN_TYPE_CHECK(true),
  UNIQUE(false),
  NO_RESOLVE(false);

  private final boolean myFull;

  OverloadStrictness(boolean full) {
    myFull = full;
  }

  public boolean isFull() {
    return myFull;
  }
}
