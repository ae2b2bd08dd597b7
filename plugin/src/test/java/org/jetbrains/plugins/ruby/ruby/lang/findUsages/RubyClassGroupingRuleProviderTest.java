/*
 * Checks the find-usages grouping rule that the Ruby class provider registers, looked up through
 * the FileStructureGroupRuleProvider extension point for the default project. A usage whose PSI
 * element has an RClass as its parent gets exactly one parent group. A usage with no PSI element,
 * or whose element has no class above it, gets none.
 */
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
    // The anonymous Usage is not a PsiElementUsage, so the rule has no element to climb from and
    // returns an empty list.
    assertEquals(0, rule.getParentGroupsFor(new Usage() { }, new UsageTarget[0]).size());
  }

  @Test
  void aUsageInsideAClassIsGroupedUnderThatClass() {
    UsageGroupingRule rule = FileStructureGroupRuleProvider.EP_NAME.findExtensionOrFail(RubyClassGroupingRuleProvider.class)
      .getUsageGroupingRule(ProjectManager.getInstance().getDefaultProject());
    // a call inside class Foo
    org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass foo =
      new org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass() { };
    com.intellij.psi.PsiElement call = new com.intellij.psi.PsiElement() {
      @Override
      public com.intellij.psi.PsiElement getParent() {
        return foo;
      }
    };
    // The lambda supplies the usage's element, here the call whose parent is the RClass.
    com.intellij.usages.rules.PsiElementUsage usage = () -> call;
    assertEquals(1, rule.getParentGroupsFor(usage, new UsageTarget[0]).size());
    // a call outside any class or module
    com.intellij.usages.rules.PsiElementUsage topLevel = () -> new com.intellij.psi.PsiElement() { };
    // This element overrides nothing, so it has no class parent and no group is made for it.
    assertEquals(0, rule.getParentGroupsFor(topLevel, new UsageTarget[0]).size());
  }
}
