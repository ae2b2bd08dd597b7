// Stand-in for the host: a fix on one element, offered both as an inspection quick fix and as an intention.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocalQuickFixAndIntentionActionOnPsiElement implements LocalQuickFix, IntentionAction {
  private final PsiElement myElement;

  protected LocalQuickFixAndIntentionActionOnPsiElement(@Nullable PsiElement element) {
    myElement = element;
  }

  public final @Nullable PsiElement getStartElement() {
    return myElement;
  }

  public abstract void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                              @NotNull PsiElement startElement, @NotNull PsiElement endElement);

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  public boolean isAvailable(@NotNull Project project, @NotNull PsiFile file,
                             @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    return true;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // The host also requires the element to be valid; this checks only for null.
    if (myElement == null) return false;
    PsiFile psiFile = file != null ? file : myElement.getContainingFile();
    return psiFile != null && isAvailable(project, psiFile, myElement, myElement);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    if (myElement != null) invoke(project, file, editor, myElement, myElement);
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = myElement != null ? myElement : descriptor.getPsiElement();
    if (element != null) invoke(project, element.getContainingFile(), null, element, element);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
