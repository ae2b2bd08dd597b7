// Stand-in for the host: how a web test lists the usages it found (which to keep, how each reads).
package com.intellij.polySymbols.testFramework;

import com.intellij.openapi.util.ProperTextRange;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UsagesTestHelper {
  /** Whether the usage is listed for the target. */
  boolean filter(@NotNull UsageInfo usageInfo, @NotNull PsiElement target);

  /** The text a usage reads as: the element's text within the range, or the whole text without one. */
  default @NotNull String getElementText(@NotNull PsiElement element, @Nullable ProperTextRange rangeInElement) {
    String text = element.getText();
    return rangeInElement == null ? text : rangeInElement.substring(text);
  }
}
