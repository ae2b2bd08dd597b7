// Stand-in for the host: the base of a language's PSI file.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class PsiFileBase implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final Language myLanguage;

  protected PsiFileBase(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    myViewProvider = viewProvider;
    myLanguage = language;
  }

  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  /** The stub tree of the file when it is loaded from indexes; none here. */
  public @org.jetbrains.annotations.Nullable com.intellij.psi.stubs.StubElement<?> getGreenStub() {
    return null;
  }
}
