// Stand-in for the host: reformats a file; there is no formatter here, so it only runs what is to follow.
package com.intellij.codeInsight.actions;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReformatCodeProcessor {
  private Runnable myPostRunnable;

  public ReformatCodeProcessor(@NotNull PsiFile file, boolean processChangedTextOnly) {
  }

  public void setPostRunnable(@Nullable Runnable postRunnable) {
    myPostRunnable = postRunnable;
  }

  public void run() {
    if (myPostRunnable != null) myPostRunnable.run();
  }
}
