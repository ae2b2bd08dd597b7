// Stand-in for the host: interns the texts of tree leaves.
package com.intellij.util;

public interface CharTable {

  /** The one stored copy of the text. */
  default @org.jetbrains.annotations.NotNull CharSequence intern(@org.jetbrains.annotations.NotNull CharSequence text) {
    return text;
  }

  /** The one stored copy of the part start..end of the text. */
  default @org.jetbrains.annotations.NotNull CharSequence intern(@org.jetbrains.annotations.NotNull CharSequence baseText, int startOffset, int endOffset) {
    return intern(baseText.subSequence(startOffset, endOffset));
  }
}
