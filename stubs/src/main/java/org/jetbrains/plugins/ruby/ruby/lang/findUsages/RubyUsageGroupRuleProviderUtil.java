// Stand-in for the host: the Ruby engine's helper that finds a usage's PSI element.
package org.jetbrains.plugins.ruby.ruby.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.usages.Usage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RubyUsageGroupRuleProviderUtil {
  private RubyUsageGroupRuleProviderUtil() {
  }

  public static @Nullable PsiElement getElement(@NotNull Usage usage) {
    return usage instanceof com.intellij.usages.rules.PsiElementUsage ? ((com.intellij.usages.rules.PsiElementUsage)usage).getElement() : null;
  }
}
