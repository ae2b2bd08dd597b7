// Stand-in for the host: string helpers of the runtime part of the platform.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class StringUtilRt {
  private StringUtilRt() {
  }

  public static boolean endsWithIgnoreCase(@NotNull CharSequence text, @NotNull CharSequence suffix) {
    int start = text.length() - suffix.length();
    return start >= 0 && text.toString().regionMatches(true, start, suffix.toString(), 0, suffix.length());
  }
}
