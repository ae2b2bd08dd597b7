package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * The Push ITDs In refactoring: pushes the inter-type declarations of the chosen elements into
 * their target classes (in an editor, those of its file).
 */
public final class PushInHandler implements RefactoringActionHandler {
  @NotNull
  public static String getRefactoringName() {
    return AspectJBundle.message("action.push.in.name");
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    invoke(project, new PsiElement[]{file}, dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    new PushInProcessor(project, Arrays.asList(elements), false).run();
  }
}
