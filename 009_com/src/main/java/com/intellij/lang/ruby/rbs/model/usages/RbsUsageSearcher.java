package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.usages.impl.rules.UsageType;

/**
 * Usage types of the references in RBS files, by the place the reference is written in.
 */
public final class RbsUsageSearcher {
  public static final UsageType USAGE_TYPE_ALIAS =
    new UsageType(() -> RbsBundle.message("rbs.search.usageType.alias.group"));
  public static final UsageType USAGE_TYPE_EXTEND_INCLUDE_PREPEND_CALL =
    new UsageType(() -> RbsBundle.message("rbs.search.usageType.extend.include.prepend.call.group"));
  public static final UsageType USAGE_TYPE_NESTED_CONSTANT_ACCESS =
    new UsageType(() -> RbsBundle.message("rbs.search.usageType.nested.constant.access.group"));
  public static final UsageType USAGE_TYPE_SELF_TYPE_CLAUSE =
    new UsageType(() -> RbsBundle.message("rbs.search.usageType.self.type.clause.group"));
  public static final UsageType USAGE_TYPE_SUPERCLASS_CLAUSE =
    new UsageType(() -> RbsBundle.message("rbs.search.usageType.superclass.clause.group"));
  public static final UsageType USAGE_TYPE_TYPE_SIGNATURE =
    new UsageType(() -> RbsBundle.message("rbs.search.usageType.type.signature.group"));

  private RbsUsageSearcher() {
  }
}
