// Stand-in for the host: one run of the inspections over a file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class LocalInspectionToolSession extends com.intellij.openapi.util.UserDataHolderBase {
  private final PsiFile myFile;

  public LocalInspectionToolSession(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }
}
