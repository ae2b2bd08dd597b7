// Stand-in for the host: the highlighters of an editor; nothing is painted here.
package com.intellij.openapi.editor.markup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public interface MarkupModel {
  @NotNull RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, @Nullable TextAttributes textAttributes,
                                                @NotNull HighlighterTargetArea targetArea);

  void removeHighlighter(@NotNull RangeHighlighter highlighter);

  RangeHighlighter @NotNull [] getAllHighlighters();

  /** Keeps the highlighters added and not yet removed. */
  class Plain implements MarkupModel {
    private final List<RangeHighlighter> myHighlighters = new ArrayList<>();

    @Override
    public synchronized @NotNull RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
                                                                      @Nullable TextAttributes textAttributes,
                                                                      @NotNull HighlighterTargetArea targetArea) {
      // Offsets stay fixed, and layer and target area are dropped; IntelliJ's highlighters keep
      // both and move with edits.
      RangeHighlighter highlighter = new RangeHighlighter() {
        @Override
        public int getStartOffset() {
          return startOffset;
        }

        @Override
        public int getEndOffset() {
          return endOffset;
        }

        @Override
        public boolean isValid() {
          // Valid until removed; IntelliJ's also turns invalid when its text is deleted.
          return myHighlighters.contains(this);
        }

        @Override
        public @Nullable TextAttributes getTextAttributes() {
          return textAttributes;
        }
      };
      myHighlighters.add(highlighter);
      return highlighter;
    }

    @Override
    public synchronized void removeHighlighter(@NotNull RangeHighlighter highlighter) {
      myHighlighters.remove(highlighter);
    }

    @Override
    public synchronized RangeHighlighter @NotNull [] getAllHighlighters() {
      return myHighlighters.toArray(new RangeHighlighter[0]);
    }
  }
}
