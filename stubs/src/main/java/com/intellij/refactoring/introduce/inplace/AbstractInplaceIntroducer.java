// Stand-in for the host: an introduce refactoring that edits the new name in place through a template. No template runs
// here: none is ever active, and starting one fails, so callers take their dialog path.
package com.intellij.refactoring.introduce.inplace;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractInplaceIntroducer<V extends PsiElement, E extends PsiElement> {
  protected final Project myProject;
  protected final Editor myEditor;
  protected E myExpr;
  protected RangeMarker myExprMarker;
  protected V myLocalVariable;
  protected RangeMarker myLocalMarker;
  protected final JPanel myWholePanel = new JPanel();
  protected boolean myFinished;

  public AbstractInplaceIntroducer(@NotNull Project project, @NotNull Editor editor, @Nullable E expr, @Nullable V localVariable,
                                   E @NotNull [] occurrences, @NotNull String title, @NotNull FileType languageFileType) {
    myProject = project;
    myEditor = editor;
    myExpr = expr;
    myLocalVariable = localVariable;
  }

  /** The introducer running in the editor; none runs here. */
  public static @Nullable AbstractInplaceIntroducer<?, ?> getActiveIntroducer(@Nullable Editor editor) {
    return null;
  }

  /** Starts the name template; no template runs here, so it does not start. */
  public boolean startInplaceIntroduceTemplate() {
    return false;
  }

  public void stopIntroduce(@NotNull Editor editor) {
    finish(false);
  }

  public void finish(boolean success) {
    myFinished = true;
  }

  /** The preview of the code being introduced; empty here. */
  protected @NotNull JComponent getPreviewComponent() {
    return new JPanel();
  }

  protected int getCaretOffset() {
    return myEditor.getCaretModel().getOffset();
  }

  protected @NotNull RangeMarker createMarker(@NotNull PsiElement element) {
    return myEditor.getDocument().createRangeMarker(element.getTextRange());
  }

  protected boolean isIdentifier(@NotNull String newName, @NotNull Language language) {
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(language);
    return validator != null && validator.isIdentifier(newName, myProject);
  }

  protected abstract @Nullable V createFieldToStartTemplateOn(boolean replaceAll, String @NotNull [] names);

  protected abstract String @NotNull [] suggestNames(boolean replaceAll, @Nullable V variable);

  protected abstract void saveSettings(@NotNull V variable);

  protected abstract @Nullable PsiElement checkLocalScope();

  protected abstract @Nullable V getVariable();

  protected abstract void restoreState(@NotNull V psiField);

  public abstract @Nullable E restoreExpression(@NotNull PsiFile containingFile, @NotNull V variable, @NotNull RangeMarker marker,
                                                @Nullable String exprText);
}
