package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of the class-member refactorings: run from an editor, the refactoring gets the element at the caret and
 * works on the class around it.
 */
public abstract class BaseJSRefactoringHandler implements RefactoringActionHandler {
  private final String myRefactoringName;
  private final String myCannotRefactorReason;

  protected BaseJSRefactoringHandler(String refactoringName, String cannotRefactorReason) {
    myRefactoringName = refactoringName;
    myCannotRefactorReason = cannotRefactorReason;
  }

  /** Passes the element at the caret on; where there is none, tells why the refactoring cannot run. */
  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement element = editor == null || file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
    if (element == null) {
      CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(myCannotRefactorReason),
                                          myRefactoringName, null);
      return;
    }
    invoke(project, new PsiElement[]{element}, dataContext);
  }

  /** The class the element is or stands in; null outside a class. */
  protected static @Nullable JSClass getClass(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JSClass.class, false);
  }
}
