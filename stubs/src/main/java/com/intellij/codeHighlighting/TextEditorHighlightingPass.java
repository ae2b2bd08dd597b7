// Stand-in for the host: one pass of the editor's highlighting: it collects its information, then applies it to the editor.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextEditorHighlightingPass {
  protected final @NotNull Project myProject;
  protected final @Nullable Document myDocument;
  protected final boolean myRunIntentionPassAfter;
  private int myId;

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document, boolean runIntentionPassAfter) {
    myProject = project;
    myDocument = document;
    myRunIntentionPassAfter = runIntentionPassAfter;
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  public int getId() {
    return myId;
  }

  public void setId(int id) {
    myId = id;
  }
}
