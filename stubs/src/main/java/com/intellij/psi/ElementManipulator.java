// Stand-in for the host: knows where the value lies inside an element's text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface ElementManipulator<T extends PsiElement> {
  @NotNull TextRange getRangeInElement(@NotNull T element);
}
