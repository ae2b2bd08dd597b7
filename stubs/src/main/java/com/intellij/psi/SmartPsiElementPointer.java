// Stand-in for the host: a pointer to a PSI element that survives edits.
package com.intellij.psi;

import com.intellij.model.Pointer;
import org.jetbrains.annotations.Nullable;

public interface SmartPsiElementPointer<E extends PsiElement> extends Pointer<E> {
  @Nullable E getElement();

  /** The project of the element pointed to. */
  default com.intellij.openapi.project.Project getProject() {
    E element = getElement();
    return element == null ? null : element.getProject();
  }

  @Override
  default @Nullable E dereference() {
    return getElement();
  }
}
