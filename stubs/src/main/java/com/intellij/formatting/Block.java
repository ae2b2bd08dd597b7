// Stand-in for the host: one block of the formatting model (a range of text with its children, indent, alignment, wrap and spacing).
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface Block {
  @NotNull TextRange getTextRange();

  @NotNull List<Block> getSubBlocks();

  @Nullable Wrap getWrap();

  @Nullable Indent getIndent();

  @Nullable Alignment getAlignment();

  @Nullable Spacing getSpacing(@Nullable Block child1, @NotNull Block child2);

  /** Indent and alignment of a child inserted at the index (e.g. after Enter). */
  @NotNull ChildAttributes getChildAttributes(int newChildIndex);

  boolean isIncomplete();

  boolean isLeaf();
}
