// Stand-in for the host: turns parts of a console line into links.
package com.intellij.execution.filters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Filter {
  Filter[] EMPTY_ARRAY = new Filter[0];

  /** A link for part of the line, in offsets of the whole console text that ends with the line; null when none. */
  @Nullable Result applyFilter(@NotNull String line, int entireLength);

  class Result {
    public final int highlightStartOffset;
    public final int highlightEndOffset;
    private final HyperlinkInfo myHyperlinkInfo;

    public Result(int highlightStartOffset, int highlightEndOffset, @Nullable HyperlinkInfo hyperlinkInfo) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      myHyperlinkInfo = hyperlinkInfo;
    }

    public int getHighlightStartOffset() {
      return highlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return highlightEndOffset;
    }

    public @Nullable HyperlinkInfo getFirstHyperlinkInfo() {
      return myHyperlinkInfo;
    }
  }
}
