package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * A JavaScript fix offered both as an inspection quick fix and as an intention; applied from a
 * problem, it runs applyFix on the problem's element.
 */
public abstract class FixAndIntentionAction implements LocalQuickFix, IntentionAction {
  protected abstract void applyFix(Project project, PsiElement element, PsiFile file, Editor editor);

  @Override
  public abstract @NotNull String getName();

  @Override
  public @NotNull String getText() {
    return getName();
  }

  @Override
  public @NotNull String getFamilyName() {
    return getName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // No element is known to the intention path: the fix runs from its problem descriptor.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    applyFix(project, element, element == null ? null : element.getContainingFile(), null);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
