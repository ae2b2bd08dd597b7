// Stand-in for the host: searches in character sequences.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /** The offset of the first occurrence of the pattern at or after fromIndex, or -1. */
  public static int indexOf(@NotNull CharSequence buffer, @NotNull String pattern, int fromIndex) {
    return buffer.toString().indexOf(pattern, fromIndex);
  }

  /** The offset of the first character at or after the offset that is none of the given ones, or the sequence's length when there is none. */
  public static int shiftForward(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    for (int i = Math.max(offset, 0); i < buffer.length(); i++) {
      if (chars.indexOf(buffer.charAt(i)) < 0) return i;
    }
    return buffer.length();
  }

  /** The offset of the last character at or before the offset that is none of the given ones, or -1 when there is none. */
  public static int shiftBackward(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    for (int i = Math.min(offset, buffer.length() - 1); i >= 0; i--) {
      if (chars.indexOf(buffer.charAt(i)) < 0) return i;
    }
    return -1;
  }

  /** The offset of the last of the given characters at or before the offset, or -1 when there is none. */
  public static int shiftBackwardUntil(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    for (int i = Math.min(offset, buffer.length() - 1); i >= 0; i--) {
      if (chars.indexOf(buffer.charAt(i)) >= 0) return i;
    }
    return -1;
  }

  /** The offset of the first of the given characters at or after the offset, or the sequence's length when there is none. */
  public static int shiftForwardUntil(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    for (int i = Math.max(offset, 0); i < buffer.length(); i++) {
      if (chars.indexOf(buffer.charAt(i)) >= 0) return i;
    }
    return buffer.length();
  }
}
