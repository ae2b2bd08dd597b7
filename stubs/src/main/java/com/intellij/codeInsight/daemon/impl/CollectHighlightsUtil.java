// Stand-in for the host: gathers the PSI elements a highlighting pass walks over.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class CollectHighlightsUtil {
  private CollectHighlightsUtil() {
  }

  /** The elements under {@code root} (itself included) whose text meets [startOffset, endOffset), in tree order. */
  public static @NotNull List<PsiElement> getElementsInRange(@NotNull PsiElement root, int startOffset, int endOffset) {
    List<PsiElement> result = new ArrayList<>();
    collect(root, startOffset, endOffset, result);
    return result;
  }

  private static void collect(PsiElement element, int startOffset, int endOffset, List<PsiElement> result) {
    TextRange range = element.getTextRange();
    if (range != null && (range.getEndOffset() <= startOffset || range.getStartOffset() >= endOffset)) return;
    result.add(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      collect(child, startOffset, endOffset, result);
    }
  }
}
