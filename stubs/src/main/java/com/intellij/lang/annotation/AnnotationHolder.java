// Stand-in for the host: receives an annotator's messages.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface AnnotationHolder {
  default Annotation createErrorAnnotation(@NotNull PsiElement element, String message) {
    return null;
  }

  default Annotation createWarningAnnotation(@NotNull PsiElement element, String message) {
    return null;
  }
}
