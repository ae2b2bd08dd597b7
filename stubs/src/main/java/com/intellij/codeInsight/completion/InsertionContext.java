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
}
