// Stand-in for the host: an intention that works on the element at the caret.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public abstract class PsiElementBaseIntentionAction implements IntentionAction {
  public abstract void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException;

  public abstract boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element);

  private static PsiElement elementAtCaret(Editor editor, PsiFile file) {
    // Takes the element at the caret directly, whereas the platform first returns null when the
    // file cannot be modified.
    return editor == null || file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    PsiElement element = elementAtCaret(editor, file);
    return element != null && isAvailable(project, editor, element);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    PsiElement element = elementAtCaret(editor, file);
    if (element != null) invoke(project, editor, element);
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }
}
