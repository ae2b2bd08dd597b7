package com.intellij.lang.javascript.psi;

/**
 * Copies every type of a hierarchy with the given strictness of its source.
 */
public final class JSCopyWithStrictTransformer implements JSRecursiveTypeTransformer {
  private final boolean myStrict;

  public JSCopyWithStrictTransformer(boolean strict) {
    myStrict = strict;
  }

  @Override
  public JSType fun(JSType type) {
    return type.copyWithStrict(myStrict);
  }
}
