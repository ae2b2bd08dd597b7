// Stand-in for the host: a "New" action that creates a Java-like file from a template in a package directory.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Keeps the abstract hooks only: unlike the host's class, it ignores inSourceOnly, isAvailable
 * always returns true, and actionPerformed opens no dialog and creates nothing.
 */
public abstract class JavaCreateTemplateInPackageAction<T extends PsiElement> extends AnAction {
  protected JavaCreateTemplateInPackageAction(@Nullable String text, @Nullable String description, @Nullable Icon icon,
                                              boolean inSourceOnly) {
    super(text, description, icon);
  }

  /** Offered where the user is (no further conditions here). */
  protected boolean isAvailable(DataContext dataContext) {
    return true;
  }

  protected abstract @Nullable T doCreate(PsiDirectory dir, String className, String templateName) throws IncorrectOperationException;

  protected abstract @Nullable PsiElement getNavigationElement(@NotNull T createdElement);

  protected abstract void buildDialog(Project project, PsiDirectory directory, CreateFileFromTemplateDialog.Builder builder);

  protected abstract String getActionName(PsiDirectory directory, String newName, String templateName);

  protected String getErrorTitle() {
    return "Cannot create";
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
