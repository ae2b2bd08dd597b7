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
  private com.intellij.psi.SmartPsiElementPointer<?> myElementPointer;

  protected abstract void applyFix(Project project, PsiElement element, PsiFile file, Editor editor);

  /**
   * Remembers the element the fix works on when it runs as an intention. The pointer given is
   * shared (several fixes of one problem use one pointer); without one a new pointer is made.
   */
  public @NotNull com.intellij.psi.SmartPsiElementPointer<?> registerElementRefForFix(@NotNull PsiElement element,
                                                                                       @org.jetbrains.annotations.Nullable com.intellij.psi.SmartPsiElementPointer<?> pointer) {
    myElementPointer = pointer != null ? pointer : com.intellij.psi.SmartPointerManager.createPointer(element);
    return myElementPointer;
  }

  private @org.jetbrains.annotations.Nullable PsiElement getRegisteredElement() {
    PsiElement element = myElementPointer == null ? null : myElementPointer.getElement();
    return element != null && element.isValid() ? element : null;
  }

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
    // As an intention the fix works on the element registered for it; without one it is not offered.
    PsiElement element = getRegisteredElement();
    return element != null && isAvailable(project, element, editor, file);
  }

  /** Whether the fix is offered for its registered element; subclasses narrow it. */
  protected boolean isAvailable(Project project, PsiElement element, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    PsiElement element = getRegisteredElement();
    if (element != null) applyFix(project, element, file, editor);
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
