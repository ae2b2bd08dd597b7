// Stand-in for the host: the PSI views of one file.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface FileViewProvider {
  default @Nullable PsiElement findElementAt(int offset) {
    return null;
  }
}
