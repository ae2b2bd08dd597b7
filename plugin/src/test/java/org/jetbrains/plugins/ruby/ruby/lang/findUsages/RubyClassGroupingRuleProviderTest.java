package org.jetbrains.plugins.ruby.ruby.lang.findUsages;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.impl.FileStructureGroupRuleProvider;
import com.intellij.usages.rules.UsageGroupingRule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RubyClassGroupingRuleProviderTest {
  @Test
  void aUsageWithoutPsiGetsNoGroup() {
    UsageGroupingRule rule = FileStructureGroupRuleProvider.EP_NAME.findExtensionOrFail(RubyClassGroupingRuleProvider.class)
      .getUsageGroupingRule(ProjectManager.getInstance().getDefaultProject());
    assertEquals(0, rule.getParentGroupsFor(new Usage() { }, new UsageTarget[0]).size());
  }
}
