// Stand-in for the host: receives each element holding a searched word.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

@FunctionalInterface
public interface TextOccurenceProcessor {
  boolean execute(PsiElement element, int offsetInElement);
}
