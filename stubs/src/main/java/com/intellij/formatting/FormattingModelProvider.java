// Stand-in for the host: makes formatting models.
package com.intellij.formatting;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public final class FormattingModelProvider {
  private FormattingModelProvider() {
  }

  /** A model of the blocks over the file's PSI text. */
  @NotNull
  public static FormattingModel createFormattingModelForPsiFile(PsiFile file, @NotNull Block rootBlock, CodeStyleSettings settings) {
    return new FormattingModel() {
    };
  }
}
