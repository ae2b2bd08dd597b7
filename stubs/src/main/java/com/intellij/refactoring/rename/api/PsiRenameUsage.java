// Stand-in for the host: a rename usage at a range of a PSI file.
package com.intellij.refactoring.rename.api;

import com.intellij.find.usages.api.PsiUsage;
import com.intellij.find.usages.api.Usage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface PsiRenameUsage extends RenameUsage {
  @NotNull PsiFile getFile();

  @NotNull TextRange getRange();

  /** A rename usage at the file and range of a found PSI usage. */
  static @NotNull PsiRenameUsage defaultPsiRenameUsage(@NotNull Usage usage) {
    PsiUsage psiUsage = (PsiUsage)usage;
    return new PsiRenameUsage() {
      @Override
      public @NotNull PsiFile getFile() {
        return psiUsage.getFile();
      }

      @Override
      public @NotNull TextRange getRange() {
        return psiUsage.getRange();
      }
    };
  }
}
