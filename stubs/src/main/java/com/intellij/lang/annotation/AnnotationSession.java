// Stand-in for the host: one annotation pass over a file.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class AnnotationSession {
  private final PsiFile myFile;

  public AnnotationSession(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }
}
