// Stand-in for the host: one occurrence of a searched word, at the start of a PSI leaf.
package com.intellij.model.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface LeafOccurrence {
  @NotNull PsiElement getStart();

  int getOffsetInStart();
}
