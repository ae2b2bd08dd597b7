package com.intellij.lang.javascript.linter.eslint;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ESLint problem, with the fix ESLint offers for it, if any.
 */
public class EslintError extends JSLinterError {
  private final FixInfo myFixInfo;

  public EslintError(int row, int column, @NotNull String description, @Nullable String code, @Nullable HighlightSeverity severity,
                     @Nullable FixInfo fixInfo) {
    super(row, column, description, code, severity);
    myFixInfo = fixInfo;
  }

  @Nullable
  public FixInfo getFixInfo() {
    return myFixInfo;
  }

  /**
   * ESLint's fix: replace the text between two offsets of the file as saved (its own line separators) by a new text.
   */
  public static final class FixInfo {
    public final int start;
    public final int end;
    public final String text;

    public FixInfo(int start, int end, @NotNull String text) {
      this.start = start;
      this.end = end;
      this.text = text;
    }
  }
}
