package com.intellij.lang.ruby.rbs.psi;

import java.util.Comparator;

/**
 * The kind of a module inclusion member: {@code include}, {@code prepend} or {@code extend}.
 */
public enum RbsModuleInclusionCallType {
  INCLUDE,
  PREPEND,
  EXTEND;

  /**
   * The order in which inclusion calls are processed when type variables are bound: prepended
   * modules first, then included, then extended ones.
   */
  public static final Comparator<RbsModuleInclusionCallType> PROCESSING_ORDER_COMPARATOR =
    Comparator.comparingInt(type -> switch (type) {
      case PREPEND -> 0;
      case INCLUDE -> 1;
      case EXTEND -> 2;
    });
}
