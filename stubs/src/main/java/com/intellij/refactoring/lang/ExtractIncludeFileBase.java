// Stand-in for the host: the "extract include file" refactoring, done per language by a subclass.
package com.intellij.refactoring.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * Only the abstract hooks are kept here; unlike the IntelliJ Platform class, there is no action
 * handler that runs an extraction through them.
 */
public abstract class ExtractIncludeFileBase<T extends PsiElement> {
  protected PsiFile myIncludingFile;

  protected abstract ExtractIncludeDialog createDialog(PsiDirectory containingDirectory, String extractExtension);

  protected abstract @NotNull String doExtract(PsiDirectory targetDirectory, String targetFileName, T first, T last,
                                               Language includingLanguage) throws IncorrectOperationException;

  protected abstract void doReplaceRange(String includePath, T first, T last);

  protected abstract boolean verifyChildRange(T first, T last);

  protected abstract Pair<T, T> findPairToExtract(int start, int end);

  protected abstract @NotNull Language getLanguageForExtract(PsiElement firstExtracted);

  public abstract String getActionTitle();

  protected abstract String getRefactoringName();
}
