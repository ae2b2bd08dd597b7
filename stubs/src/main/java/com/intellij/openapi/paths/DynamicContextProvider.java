// Stand-in for the host: tells where a path reference starts inside an element's text.
package com.intellij.openapi.paths;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface DynamicContextProvider {
  int getOffset(@Nullable PsiElement element, int offset, @Nullable String elementText);
}
