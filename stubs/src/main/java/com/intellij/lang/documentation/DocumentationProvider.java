// Stand-in for the host: builds documentation HTML for an element.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface DocumentationProvider {
  default @Nullable String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return null;
  }
}
