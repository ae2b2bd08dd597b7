// Stand-in for the host: the popup rule for plain text of HTML markup (the stand-in knows no HTML text, so it never skips).
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class HtmlTextCompletionConfidence {
  private HtmlTextCompletionConfidence() {
  }

  public static boolean shouldSkipAutopopupInHtml(@NotNull PsiElement contextElement, int offset) {
    return false;
  }
}
