// Stand-in for the host: LESS helpers (mixin matching, namespaces of selectors, lookup items).
package org.jetbrains.plugins.less;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.less.psi.LESSMixin;

/**
 * Each mixin check answers true and both selector helpers answer an empty string, whatever the
 * mixin or selector.
 */
public final class LESSUtil {
  private LESSUtil() {
  }

  public static boolean isMixinMatchesWithInvocation(@NotNull LESSMixin mixin, @Nullable PsiElement invocation, @Nullable String namespace) {
    return true;
  }

  public static @NotNull String getNamespaceForSelector(@NotNull CssSelector selector, @NotNull CssSelectorSuffix suffix) {
    return "";
  }

  public static @NotNull String getSelectorPrefix(@NotNull CssSelectorSuffix suffix) {
    return "";
  }

  public static @NotNull LookupElement createMixinLookupItem(@NotNull LESSMixin mixin, boolean valid) {
    return LookupElementBuilder.create(mixin, String.valueOf(mixin.getName()));
  }
}
