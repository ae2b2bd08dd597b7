/*
 * Starts the Extract Interface refactoring for a JavaScript class and opens its dialog. When there
 * is an editor, each registered custom extension handler is asked in list order, and the first
 * that accepts the editor and file takes over completely; otherwise the base handler's flow runs.
 * The element-based invoke needs exactly one element, finds its class through getClass, refuses
 * type aliases with a hint, and hands the class and the element to the injected dialog factory.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.BaseJSRefactoringHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtractInterfaceHandler extends BaseJSRefactoringHandler {

  public static final String REFACTORING_NAME = RefactoringBundle.message("extract.interface.title");

  private static final String CANNOT_REFACTOR_REASON = RefactoringBundle.message("error.wrong.caret.position.class");

  /**
   * Builds the dialog from the class and the selected element; the second argument is null when
   * the chosen element is not a JSElement.
   */
  private final BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> myDialogFactory;

  public JSExtractInterfaceHandler(BiFunction<? super JSClass, ? super JSElement, ? extends RefactoringDialog> factory) {
    super(REFACTORING_NAME, CANNOT_REFACTOR_REASON);
    myDialogFactory = factory;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    if (editor != null) {
      // Returning after the first match skips later extensions and the base flow; with no editor,
      // extensions are never consulted.
      for( JSCustomExtractInterfaceHandler handler : JSCustomExtractInterfaceHandler.EP_NAME.getExtensionList()) {
        if( handler.isAvailableOnEditorAndFile(editor, file)) {
          handler.invoke(editor, file);
          return;
        }
      }
    }
    super.invoke(project, editor, file, dataContext);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Zero or several elements are ignored without any hint.
    if (elements.length != 1) return;
    PsiElement element = elements[0];

    JSClass aClass = getClass(element);
    // Checked before the null test; instanceof is false for null, so a missing class falls through
    // to the cannot-refactor hint.
    if (aClass instanceof TypeScriptTypeAlias) {
      showErrorHint(
        project,
        dataContext,
        JSBundle.message("interface.cannot.be.extracted.from.type.alias")
      );
    } else {
      JSElement selected = element instanceof JSElement ? (JSElement)element : null;
      if (aClass != null) {
        RefactoringDialog dialog = myDialogFactory.apply(aClass, selected);
        dialog.show();
      }
      else {
        showErrorHint(project, dataContext, RefactoringBundle.getCannotRefactorMessage(CANNOT_REFACTOR_REASON));
      }
    }
  }

  private static void showErrorHint(
    @NotNull Project project,
    @Nullable DataContext dataContext,
    String message
  ) {
    // When the context carries an editor, the hint is shown in it; a null context shows the hint
    // with no editor.
    Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;
    CommonRefactoringUtil.showErrorHint(project, editor, message, REFACTORING_NAME, null);
  }
}
