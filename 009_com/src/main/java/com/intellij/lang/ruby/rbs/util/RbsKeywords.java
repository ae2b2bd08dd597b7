package com.intellij.lang.ruby.rbs.util;

import java.util.List;

/**
 * RBS keywords, grouped by where they stand.
 */
public final class RbsKeywords {
  /**
   * Keywords that start a declaration.
   */
  public static final List<String> DECLARATIONS = List.of("class", "module", "interface", "type");

  /**
   * Keywords of members allowed in interfaces (and in classes and modules).
   */
  public static final List<String> INTERFACE_MEMBERS = List.of("def", "include", "alias");

  /**
   * Keywords of members allowed only in classes and modules.
   */
  public static final List<String> CLASS_OR_MODULE_ONLY_MEMBERS = List.of("attr_reader", "attr_writer", "attr_accessor", "extend", "prepend");

  /**
   * Variance keywords of type parameters.
   */
  public static final List<String> VARIANCE = List.of("in", "out");

  private RbsKeywords() {}
}
