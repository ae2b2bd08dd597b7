// Stand-in for the host: the "New" action that creates a file of a given extension in the selected directory.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class CreateFileAction extends CreateInDirectoryActionBase {
  public CreateFileAction(String text, String description, Icon icon) {
    getTemplatePresentation().setText(text);
    getTemplatePresentation().setDescription(description);
    getTemplatePresentation().setIcon(icon);
  }

  /** The extension added to a name typed without one; none here. */
  protected @Nullable String getDefaultExtension() {
    return null;
  }

  /** No file system here: creates nothing. */
  protected PsiElement @NotNull [] create(String newName, PsiDirectory directory) throws Exception {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
