// Stand-in for the host: the model element of one annotation.
package com.intellij.jam;

import com.intellij.psi.PsiAnnotation;
import org.jetbrains.annotations.Nullable;

public interface JamAnnotationElement {
  @Nullable PsiAnnotation getPsiElement();
}
