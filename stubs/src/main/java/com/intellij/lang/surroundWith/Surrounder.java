// Stand-in for the host: one "Surround With" choice for selected elements.
package com.intellij.lang.surroundWith;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Surrounder {
  String getTemplateDescription();

  boolean isApplicable(PsiElement @NotNull [] elements);

  /** Surrounds the elements; the range is where the caret or selection goes afterwards. */
  @Nullable TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, PsiElement @NotNull [] elements)
    throws IncorrectOperationException;
}
