// Stand-in for the host: marks up PSI elements with messages (extension point annotator).
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface Annotator {
  void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder);
}
