// Stand-in for the host: a "Select In" request from a file editor, which knows the element at the caret.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileEditorSelectInContext implements SelectInContext {
  private final Project myProject;
  private final VirtualFile myFile;

  public FileEditorSelectInContext(@NotNull Project project, @NotNull VirtualFile file) {
    myProject = project;
    myFile = file;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull VirtualFile getVirtualFile() {
    return myFile;
  }

  /** No editor here, so no caret element. */
  public @Nullable PsiElement getElementAtCaret(boolean strict) {
    return null;
  }
}
