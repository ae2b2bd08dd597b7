/*
 * An intention that applies the replacement a linter reported for one error to the editor's
 * document. It is built with the file, the error, a tool name and the document's modification
 * stamp from when the error was found. It is offered only while the document still has that stamp,
 * the error has fix info, and the file matches the one the pointer tracks. Invoking it rechecks
 * that, applies the fix in one write command, then restarts analysis of the file.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EslintFixSingleErrorAction extends BaseIntentionAction implements HighPriorityAction {
  @NotNull
  private final EslintError myError;
  /**
   * Any edit after the error was reported changes the document's stamp, so fix offsets computed
   * against older text are not applied.
   */
  private final long myModificationStamp;
  private final String myToolName;
  /**
   * A smart pointer keeps tracking the file across PSI changes; isAvailable compares its current
   * element with the passed file by identity.
   */
  private final SmartPsiElementPointer<PsiFile> myPsiFilePointer;

  public EslintFixSingleErrorAction(@NotNull final PsiFile file,
                                    @NotNull final EslintError error,
                                    final String toolName,
                                    final long modificationStamp) {
    myPsiFilePointer = SmartPointerManager.getInstance(file.getProject()).createSmartPsiElementPointer(file);
    myError = error;
    myToolName = toolName;
    myModificationStamp = modificationStamp;
  }

  @NotNull
  @Override
  public String getText() {
    return getText(myToolName, myError.getCode());
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getText(myToolName, null);
  }

  @NotNull
  private static String getText(final String toolName, @Nullable final String errorCode) {
    // A code such as no-undef yields 'no-undef'; a null or empty code, which getFamilyName always
    // passes, yields "current error".
    final String errorMessage = StringUtil.isNotEmpty(errorCode) ? "'" + errorCode + "'" : "current error";
    return JSBundle.message("eslint.fix.problems.text", toolName, errorMessage);
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    return editor != null &&
           editor.getDocument().getModificationStamp() == myModificationStamp &&
           myError.getFixInfo() != null &&
           file == myPsiFilePointer.getElement();
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    // invoke repeats the availability check because the document may have changed since the
    // intention was offered.
    if (!isAvailable(project, editor, file)) {
      return;
    }
    final EslintError.FixInfo fixInfo = myError.getFixInfo();
    if (fixInfo == null) {
      return;
    }

    final Document document = editor.getDocument();
    final String separator = FileDocumentManager.getInstance().getLineSeparator(file.getViewProvider().getVirtualFile(), project);

    WriteCommandAction.runWriteCommandAction(project, getText(), null, () -> applyReplacement(document, separator, fixInfo));
    // Restarting the analyzer reruns the linter, so the fixed error and its now-stale action
    // disappear.
    DaemonCodeAnalyzer.getInstance(project).restart(file);
  }

  // Fix offsets refer to the file's own line separators, so non-"\n" files are converted before replacing.
  private static void applyReplacement(@NotNull Document document,
                                       @NotNull String separator,
                                       @NotNull EslintError.FixInfo fixInfo) {
    if ("\n".equals(separator)) {
      document.replaceString(fixInfo.start, fixInfo.end, fixInfo.text);
    } else {
      // Document text uses "\n"; for "\r\n", "a\nb" becomes "a\r\nb", shifting the offset of b
      // from 2 to 3 to match the fix.
      StringBuilder result = new StringBuilder(StringUtil.convertLineSeparators(document.getText(), separator));
      result.replace(fixInfo.start, fixInfo.end, fixInfo.text);
      // Converting back to "\n" keeps the document in its required form; setText replaces the
      // whole text.
      document.setText(StringUtilRt.convertLineSeparators(result.toString(), "\n"));
    }
  }
}
