// Stand-in for the host: one difference between two texts, with its range on each side.
package com.intellij.openapi.diff.impl.fragments;

import com.intellij.openapi.diff.impl.highlighting.FragmentSide;
import com.intellij.openapi.diff.impl.util.TextDiffTypeEnum;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface Fragment {
  TextDiffTypeEnum getType();

  TextRange getRange(@NotNull FragmentSide side);

  /** A difference inside a line block. */
  class Inline implements Fragment {
    private final TextDiffTypeEnum myType;
    private final TextRange myRange1;
    private final TextRange myRange2;

    public Inline(TextDiffTypeEnum type, TextRange range1, TextRange range2) {
      myType = type;
      myRange1 = range1;
      myRange2 = range2;
    }

    @Override
    public TextDiffTypeEnum getType() {
      return myType;
    }

    @Override
    public TextRange getRange(@NotNull FragmentSide side) {
      return side == FragmentSide.SIDE1 ? myRange1 : myRange2;
    }
  }
}
