// Stand-in for the host: opens an element in an editor (headless: nothing opens).
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class EditorHelper {
  private EditorHelper() {
  }

  public static void openInEditor(@NotNull PsiElement element) {
  }
}
