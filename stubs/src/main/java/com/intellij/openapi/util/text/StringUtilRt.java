// Stand-in for the host: string helpers of the runtime part of the platform.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class StringUtilRt {
  /** The text with every line break (\r\n, \r or \n) made the given separator. */
  public static @org.jetbrains.annotations.NotNull String convertLineSeparators(@org.jetbrains.annotations.NotNull String text,
                                                                               @org.jetbrains.annotations.NotNull String newSeparator) {
    return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", newSeparator);
  }

  private StringUtilRt() {
  }

  public static boolean endsWithIgnoreCase(@NotNull CharSequence text, @NotNull CharSequence suffix) {
    int start = text.length() - suffix.length();
    return start >= 0 && text.toString().regionMatches(true, start, suffix.toString(), 0, suffix.length());
  }
}
