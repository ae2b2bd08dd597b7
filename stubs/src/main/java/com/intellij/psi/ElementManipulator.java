// Stand-in for the host: knows where the value lies inside an element's text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public interface ElementManipulator<T extends PsiElement> {
  @NotNull TextRange getRangeInElement(@NotNull T element);

  /** Puts the new content in place of the range; the element is left as it is here. */
  default T handleContentChange(@NotNull T element, @NotNull TextRange range, String newContent) throws IncorrectOperationException {
    return element;
  }

  /** Puts the new content in place of the element's value range. */
  default T handleContentChange(@NotNull T element, String newContent) throws IncorrectOperationException {
    return handleContentChange(element, getRangeInElement(element), newContent);
  }
}
