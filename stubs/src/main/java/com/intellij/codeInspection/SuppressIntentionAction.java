// Stand-in for the host: an intention that suppresses an inspection's problem at an element (by a comment, say).
package com.intellij.codeInspection;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SuppressIntentionAction {
  public abstract @NotNull String getText();

  public abstract @NotNull String getFamilyName();

  public abstract boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @NotNull PsiElement element);

  public abstract void invoke(@NotNull Project project, @Nullable Editor editor, @NotNull PsiElement element) throws IncorrectOperationException;
}
