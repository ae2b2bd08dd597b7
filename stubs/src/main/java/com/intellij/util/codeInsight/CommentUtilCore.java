// Stand-in for the host: tells comments apart.
package com.intellij.util.codeInsight;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class CommentUtilCore {
  private CommentUtilCore() {
  }

  public static boolean isComment(@Nullable PsiElement element) {
    return element instanceof PsiComment;
  }
}
