// Stand-in for the host: where a chosen completion item is being inserted.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class InsertionContext {
  private final Project myProject;
  private final Editor myEditor;

  public InsertionContext(@NotNull Project project, @NotNull Editor editor) {
    myProject = project;
    myEditor = editor;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  public @NotNull Document getDocument() {
    return myEditor.getDocument();
  }

  /** Where the inserted item ends: the caret here. */
  public int getTailOffset() {
    return myEditor.getCaretModel().getOffset();
  }

  public void commitDocument() {
  }

  private char myCompletionChar;
  private boolean myAddCompletionChar = true;

  /** The character that chose the item (0 when none was typed). */
  public char getCompletionChar() {
    return myCompletionChar;
  }

  public void setAddCompletionChar(boolean addCompletionChar) {
    myAddCompletionChar = addCompletionChar;
  }

  /** Where the inserted item starts: here the tail offset (no item text is tracked). */
  public int getStartOffset() {
    return getTailOffset();
  }

  public int getSelectionEndOffset() {
    return getTailOffset();
  }

  public @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile getFile() {
    return com.intellij.psi.PsiDocumentManager.getInstance(myProject).getPsiFile(getDocument());
  }
}
