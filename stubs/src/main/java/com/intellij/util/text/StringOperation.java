// Stand-in for the host: a replacement of a text range.
package com.intellij.util.text;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public final class StringOperation {
  private final TextRange myRange;
  private final CharSequence myReplacement;

  private StringOperation(@NotNull TextRange range, @NotNull CharSequence replacement) {
    myRange = range;
    myReplacement = replacement;
  }

  public static @NotNull StringOperation replace(@NotNull TextRange range, @NotNull CharSequence replacement) {
    return new StringOperation(range, replacement);
  }

  public @NotNull TextRange getRange() {
    return myRange;
  }

  public @NotNull CharSequence getReplacement() {
    return myReplacement;
  }
}
