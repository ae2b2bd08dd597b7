// Stand-in for the host: finds what the caret of an editor points at (no editor here: nothing).
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TargetElementUtil {
  private TargetElementUtil() {
  }

  public static @Nullable PsiReference findReference(@NotNull Editor editor) {
    return null;
  }
}
