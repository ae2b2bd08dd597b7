// Stand-in for the host: tells which kind of usage a found reference is (extension point usageTypeProvider).
package com.intellij.usages.impl.rules;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface UsageTypeProvider {
  @Nullable UsageType getUsageType(PsiElement element);
}
