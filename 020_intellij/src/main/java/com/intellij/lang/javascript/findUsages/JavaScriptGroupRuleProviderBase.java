package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.impl.FileStructureGroupRuleProvider;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.SingleParentUsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups find-usages results by the nearest enclosing JavaScript element of one kind (the usage class): each usage
 * goes under the group the subclass makes for that element.
 */
public abstract class JavaScriptGroupRuleProviderBase<T extends JSNamedElement> implements FileStructureGroupRuleProvider {
  protected abstract Class<? extends JSNamedElement> getUsageClass();

  protected abstract UsageGroup createUsageGroup(T element);

  @Override
  public @Nullable UsageGroupingRule getUsageGroupingRule(@NotNull Project project) {
    return new SingleParentUsageGroupingRule() {
      @Override
      protected @Nullable UsageGroup getParentGroupFor(@NotNull Usage usage, UsageTarget @NotNull [] targets) {
        PsiElement element = usage instanceof PsiElementUsage ? ((PsiElementUsage)usage).getElement() : null;
        return element != null ? createUsageGroupForElement(element) : null;
      }
    };
  }

  /** The group of the nearest element of the usage class that encloses the usage; null when none does. */
  @SuppressWarnings("unchecked")
  protected @Nullable UsageGroup createUsageGroupForElement(PsiElement psiElement) {
    JSNamedElement owner = PsiTreeUtil.getParentOfType(psiElement, getUsageClass());
    return owner != null ? createUsageGroup((T)owner) : null;
  }
}
