/*
 * Menu action that runs the Push ITDs In refactoring on the selected PSI elements, with the title
 * that PushInHandler supplies.
 */
package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Push ITDs In on the elements chosen (inter-type declarations, aspects, files or directories).
 */
public class PushInAction extends AnAction {
  public PushInAction() {
    super(PushInHandler.getRefactoringName());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    PsiElement[] elements = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
    // The event context may offer no project or no selected elements, and then the action does
    // nothing.
    if (project != null && elements != null) new PushInHandler().invoke(project, elements, e.getDataContext());
  }
}
