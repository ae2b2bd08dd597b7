// Stand-in for the host: undoes the escapes of a JavaScript string literal; here the text is copied as written.
package com.intellij.json.psi.impl;

import org.jetbrains.annotations.NotNull;

public final class JSStringLiteralEscaper {
  private JSStringLiteralEscaper() {
  }

  /** The source offset of each unescaped character, and one past the end. */
  public static final class SourceOffsets {
    private int[] myOffsets = new int[0];

    public int @NotNull [] toOffsetArray() {
      return myOffsets.clone();
    }
  }

  /** Copies the characters unchanged, each at its own offset; answers whether the text was well formed. */
  public static boolean parseStringCharacters(@NotNull String chars, @NotNull StringBuilder outChars, @NotNull SourceOffsets sourceOffsets,
                                              boolean regExp, boolean escapeBacktick) {
    outChars.append(chars);
    sourceOffsets.myOffsets = new int[chars.length() + 1];
    for (int i = 0; i <= chars.length(); i++) sourceOffsets.myOffsets[i] = i;
    return true;
  }
}
