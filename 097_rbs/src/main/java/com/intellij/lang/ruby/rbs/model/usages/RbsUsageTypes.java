/*
 * Holds the usage-type constants used to group RBS find-usages results by the kind of place where
 * a symbol occurs. Each constant is a single shared UsageType built from an RbsBundle message
 * pointer, so its group label comes from the bundle rather than a fixed string.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.usages.impl.rules.UsageType;

/**
 * This class only holds constants; the private constructor at its end stops any instance from
 * being made.
 */
public final class RbsUsageTypes {

  /**
   * Every constant follows the same pattern, and the key passed to messagePointer decides the
   * group label shown for matching usages.
   */
  public static final UsageType USAGE_TYPE_ALIAS =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.alias.group"));

  public static final UsageType USAGE_TYPE_DECLARATION =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.declaration.group"));

  public static final UsageType USAGE_TYPE_EXTEND_INCLUDE_PREPEND_CALL =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.extend.include.prepend.call.group"));

  public static final UsageType USAGE_TYPE_NESTED_CONSTANT_ACCESS =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.nested.constant.access.group"));

  public static final UsageType USAGE_TYPE_SELF_TYPE_CLAUSE =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.self.type.clause.group"));

  public static final UsageType USAGE_TYPE_SUPERCLASS_CLAUSE =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.superclass.clause.group"));

  public static final UsageType USAGE_TYPE_TYPE_SIGNATURE =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.type.signature.group"));

  public static final UsageType USAGE_TYPE_TYPE_VARIABLE_DEFAULT =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.type.variable.default.group"));

  public static final UsageType USAGE_TYPE_TYPE_VARIABLE_UPPER_BOUND =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.type.variable.upper.bound.group"));

  public static final UsageType USAGE_TYPE_USE_CLAUSE =
    new UsageType(RbsBundle.messagePointer("rbs.search.usageType.use.clause.group"));

  /**
   * No instances are ever needed, since the class is only a holder of static constants.
   */
  private RbsUsageTypes() {
  }
}
