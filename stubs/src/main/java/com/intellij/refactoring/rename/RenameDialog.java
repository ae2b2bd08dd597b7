// Stand-in for the host: the rename dialog (never shown here).
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import java.awt.GridBagConstraints;

public class RenameDialog {
  private final Project myProject;
  private final PsiElement myElement;

  public RenameDialog(Project project, PsiElement psiElement, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    myProject = project;
    myElement = psiElement;
  }

  public Project getProject() {
    return myProject;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }

  /** Adds the dialog's check boxes to the panel. */
  protected void createCheckboxes(JPanel panel, GridBagConstraints gbConstraints) {
  }

  /** Runs the rename the dialog was filled in for. */
  protected void doAction() {
  }
}
