// Stand-in for the host: base of the text manipulators of PSI elements.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractElementManipulator<T extends PsiElement> implements ElementManipulator<T> {
  public abstract T handleContentChange(@NotNull T element, @NotNull TextRange range, String newContent) throws IncorrectOperationException;

  @Override
  public @NotNull TextRange getRangeInElement(@NotNull T element) {
    return new TextRange(0, element.getTextLength());
  }
}
