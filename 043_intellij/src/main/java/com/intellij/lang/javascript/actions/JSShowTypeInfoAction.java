/*
 * Provides an editor action that shows the type of the JavaScript or TypeScript code at the caret
 * or selection in an information hint. update shows the action only for files whose detected
 * dialect is JavaScript or TypeScript. actionPerformed relies on getExpressionTypeText, which
 * searches the editor's file for an expression first and falls back to a variable.
 * getTypeForDocumentation is a separate static helper that returns an owner's declared type.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSShowTypeInfoAction extends AnAction {
  public JSShowTypeInfoAction() {
    super(JSBundle.message("js.show.type.info.action.name"));
  }

  @Override
  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
    DialectOptionHolder dialect = DialectDetector.dialectOfFile(psiFile);
    // Only visibility is set here, not the enabled state. A missing dialect counts as not visible.
    boolean visible = dialect != null && (dialect.isJavaScript() || dialect.isTypeScript);

    e.getPresentation().setVisible(visible);
  }

  @Override
  public void actionPerformed(AnActionEvent event) {
    DataContext dataContext = event.getDataContext();

    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return;

    String typeText = getExpressionTypeText(editor);
    // When no expression or variable is found, nothing is shown.
    if (typeText != null) {
      HintManager.getInstance().showInformationHint(editor, JSBundle.message("js.show.type.info.action.message", typeText));
    }
  }

  @Nullable
  public static String getExpressionTypeText(Editor editor) {
    Project project = editor.getProject();
    if (project == null) return null;
    PsiFile file = PsiUtilBase.getPsiFileInEditor(editor, editor.getProject());
    if (file == null) return null;

    SelectionModel selection = editor.getSelectionModel();
    CaretModel caretModel = editor.getCaretModel();

    // With a selection, only an expression found for exactly that range is used. Without one, the
    // search climbs from the caret but stops at the enclosing statement, so a whole statement is
    // never reported.
    JSExpression element = selection.hasSelection() ?
                           PsiTreeUtil.findElementOfClassAtRange(file, selection.getSelectionStart(), selection.getSelectionEnd(), JSExpression.class):
                           PsiTreeUtil.findElementOfClassAtOffsetWithStopSet(file, caretModel.getOffset(), JSExpression.class, false, JSStatement.class);
    // A caret placed just after an expression, such as right after the last letter of an
    // identifier, sits on the next token. Retrying at offset minus one finds the identifier
    // instead. This retry is skipped when there is a selection.
    if (element == null && !selection.hasSelection()) {
      element = PsiTreeUtil.findElementOfClassAtOffsetWithStopSet(file, caretModel.getOffset() - 1, JSExpression.class,
                                                                  false, JSStatement.class);
    }
    String typeText = null;

    if (element != null) {
      JSType type = JSResolveUtil.getExpressionJSType(element);
      typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
    } else {
      JSVariable variable = PsiTreeUtil.findElementOfClassAtOffsetWithStopSet(file, caretModel.getOffset(), JSVariable.class,
                                                                              false, JSStatement.class);
      if (variable == null) {
        variable = PsiTreeUtil.findElementOfClassAtOffsetWithStopSet(file, caretModel.getOffset() - 1, JSVariable.class,
                                                                                false, JSStatement.class);
      }
      if (variable != null) {
        typeText = variable.getType().getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }
    return typeText;
  }

  /**
   * The type that documentation and quick navigation show for a variable, field or parameter.
   */
  @Nullable
  public static JSType getTypeForDocumentation(@NotNull JSTypeDeclarationOwner owner) {
    // The owner's own declared type is returned directly, with no resolution of the surrounding
    // expression.
    return owner.getJSType();
  }
}
