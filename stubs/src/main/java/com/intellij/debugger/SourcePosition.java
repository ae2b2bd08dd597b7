// Stand-in for the host: a place in a source file (0-based line; offset -1 when only the line is known).
package com.intellij.debugger;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class SourcePosition {
  public abstract @NotNull PsiFile getFile();

  public abstract int getLine();

  public abstract int getOffset();

  public static @NotNull SourcePosition createFromLine(@NotNull PsiFile file, int line) {
    return new SourcePosition() {
      @Override
      public @NotNull PsiFile getFile() {
        return file;
      }

      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getOffset() {
        return -1;
      }
    };
  }
}
