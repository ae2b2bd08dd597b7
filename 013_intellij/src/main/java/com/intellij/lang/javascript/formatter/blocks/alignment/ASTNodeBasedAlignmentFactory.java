package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out the alignment of a child node while the sub-blocks of a block are made; children given the same
 * instance line up. Null leaves the child unaligned.
 */
public interface ASTNodeBasedAlignmentFactory {
  @Nullable
  Alignment getAlignment(@NotNull ASTNode child);
}
