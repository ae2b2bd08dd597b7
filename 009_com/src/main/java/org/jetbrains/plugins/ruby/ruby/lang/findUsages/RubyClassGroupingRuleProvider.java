/*
 * Groups find-usages results by the nearest enclosing Ruby class or module in the usage view's
 * file-structure grouping. Each call to the provider hands out a fresh rule. That rule gives each
 * usage one parent group wrapping that container, or no group when the usage has no element or
 * sits outside every class and module.
 */
package org.jetbrains.plugins.ruby.ruby.lang.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.impl.FileStructureGroupRuleProvider;
import com.intellij.usages.rules.SingleParentUsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.modules.RModule;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RConstantHolder;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;

public class RubyClassGroupingRuleProvider implements FileStructureGroupRuleProvider {
  @Override
  public UsageGroupingRule getUsageGroupingRule(@NotNull Project project) {
    return new RubyClassGroupingRule();
  }

  private static class RubyClassGroupingRule extends SingleParentUsageGroupingRule {
    @Override
    protected @Nullable UsageGroup getParentGroupFor(@NotNull Usage usage, UsageTarget @NotNull [] targets) {
      // Usages for which the helper returns no element are left ungrouped.
      @Nullable final PsiElement element = RubyUsageGroupRuleProviderUtil.getElement(usage);
      if (element == null) return null;

      // The closest enclosing match wins, so a usage inside a module nested in a class is grouped
      // under the module, not the class.
      final RConstantHolder container = PsiTreeUtil.getParentOfType(element, RClass.class, RModule.class);
      return ObjectUtils.doIfNotNull(container, rContainer -> new RubyContainerUsageGroup((RContainer) rContainer));
    }
  }
}
