// Stand-in for the host: formats code (nothing here).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  public static @NotNull CodeStyleManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void adjustLineIndent(@NotNull PsiFile file, TextRange rangeToAdjust) {
  }

  /** Re-indents the line at the offset; the offset after it (nothing is re-indented here). */
  public int adjustLineIndent(@NotNull PsiFile file, int offset) {
    return offset;
  }

  public @NotNull com.intellij.psi.PsiElement reformat(@NotNull com.intellij.psi.PsiElement element) {
    return element;
  }

  /** Runs the action with formatting of changed code turned off (the stand-in formats nothing). */
  public void performActionWithFormatterDisabled(@NotNull Runnable action) {
    action.run();
  }

  public void reformatText(@NotNull PsiFile file, int startOffset, int endOffset) {
  }
}
