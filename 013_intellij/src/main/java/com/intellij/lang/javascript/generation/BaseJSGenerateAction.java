/*
 * update and actionPerformed both read the editor and PSI file from the event. update finds the
 * class at the caret through the handler's findClass and lets the subclass reject it.
 * actionPerformed hands the project, editor and file to the handler, which looks up the class
 * again.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * A generate action on the class at the caret: shown where the subclass accepts that class, and
 * run by the subclass's handler.
 */
public abstract class BaseJSGenerateAction extends AnAction {
  @NotNull
  protected abstract BaseJSGenerateHandler getGenerateHandler();

  protected abstract boolean isApplicableForMemberContainer(@NotNull PsiElement jsClass, PsiFile file, @NotNull Editor editor);

  @Override
  public void update(@NotNull AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    // Without an editor or file there is no caret to search from, so the action is hidden and
    // disabled.
    PsiElement container = editor == null || file == null ? null : BaseJSGenerateHandler.findClass(file, editor);
    // isApplicableForMemberContainer runs only after a class was found, so it never gets null.
    e.getPresentation().setEnabledAndVisible(container != null && isApplicableForMemberContainer(container, file, editor));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    // An event with no project, editor or file does nothing; the handler itself returns when no
    // class is at the caret.
    if (project == null || editor == null || file == null) return;
    getGenerateHandler().invoke(project, editor, file);
  }
}
