/*
 * Starts the Extract Superclass refactoring for a JavaScript class: from exactly one element it
 * finds the class via getClass and either shows an error hint or opens the dialog built by the
 * injected factory. Interfaces, type aliases and MXML-backed classes are refused, each with its
 * own message, and a missing class gets the cannot-refactor message.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.BaseJSRefactoringHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtractSuperClassHandler extends BaseJSRefactoringHandler {

  public static final String REFACTORING_NAME = RefactoringBundle.message("extract.superclass.title");
  private static final String CANNOT_REFACTOR_REASON = RefactoringBundle.message("error.wrong.caret.position.class");

  /**
   * Receives the class and the selected element, or null when that element is not a JSElement, and
   * returns the dialog to show.
   */
  private final BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> myDialogFactory;

  public JSExtractSuperClassHandler(BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> dialogFactory) {
    super(REFACTORING_NAME, CANNOT_REFACTOR_REASON);
    myDialogFactory = dialogFactory;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Any selection other than a single element returns quietly, with no hint.
    if (elements.length != 1) return;
    PsiElement element = elements[0];

    JSClass aClass = getClass(element);
    if (aClass != null) {
      // The checks run in this order and stop at the first match, so an interface gets the
      // interface message even if a later test would also hold.
      if (aClass.isInterface()) {
        showErrorHint(project, dataContext, RefactoringBundle.message("superclass.cannot.be.extracted.from.an.interface"));
      }
      else if (aClass instanceof TypeScriptTypeAlias) {
        showErrorHint(
          project,
          dataContext,
          JSBundle.message("superclass.cannot.be.extracted.from.type.alias")
        );
      }
      else if (aClass instanceof XmlBackedJSClassImpl) {
        showErrorHint(
          project,
          dataContext,
          JSBundle.message("superclass.cannot.be.extracted.from.mxml.component")
        );
      }
      else {
        // Non-JS PSI elements are passed as null, so the dialog then gets no preselected element.
        JSElement selected = element instanceof JSElement ? (JSElement)element : null;
        RefactoringDialog dialog = myDialogFactory.apply(aClass, selected);
        dialog.show();
      }
    }
    else {
      showErrorHint(project, dataContext, RefactoringBundle.getCannotRefactorMessage(CANNOT_REFACTOR_REASON));
    }
  }

  private static void showErrorHint(
    @NotNull Project project,
    @Nullable DataContext dataContext,
    String message
  ) {
    // A null data context leaves the editor null, and the hint is still shown, titled with the
    // refactoring name.
    Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
  }
}
