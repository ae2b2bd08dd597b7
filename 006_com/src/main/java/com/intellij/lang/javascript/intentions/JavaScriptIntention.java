/*
 * Each IntentionAction call is answered from the leaf at the caret offset, and nothing happens
 * when there is no editor, no file or no leaf. The subclass supplies the element-level invoke and
 * may narrow availability; its text stays empty until it calls setText.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the JavaScript intentions: finds the element at the caret and hands it to the
 * element-based isAvailable and invoke of the subclass.
 */
public abstract class JavaScriptIntention implements IntentionAction {
  /**
   * Empty until a subclass calls setText, so the menu would show a blank entry.
   */
  private String myText = "";

  protected void setText(@NotNull String text) {
    myText = text;
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    final PsiElement element = getElementAtCaret(editor, file);
    // The element-level overload is virtual, so a subclass override decides availability from
    // here.
    return element != null && isAvailable(project, editor, element);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    final PsiElement element = getElementAtCaret(editor, file);
    if (element != null) invoke(project, editor, element);
  }

  /** The element must still be part of a file that can be written. */
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return element.isValid() && element.isWritable();
  }

  public abstract void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException;

  @Override
  public boolean startInWriteAction() {
    // invoke runs inside a write action, so subclasses can change the PSI directly.
    return true;
  }

  public @Nullable PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
    // The whole current file is checked out for writing, not just the element.
    return currentFile;
  }

  private static @Nullable PsiElement getElementAtCaret(Editor editor, PsiFile file) {
    if (editor == null || file == null) return null;
    // findElementAt gives a leaf, or null when the offset has no element, for example at the very
    // end of the file.
    return file.findElementAt(editor.getCaretModel().getOffset());
  }
}
