// Stand-in for the host: the spacing of chained method calls (a.b().c()). It decides nothing here.
package com.intellij.webcore.formatter.chainedMethods;

import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChainedBlocksSpacingStrategy {
  public ChainedBlocksSpacingStrategy(@NotNull CommonCodeStyleSettings settings) {
  }

  /** The spacing between two blocks of a call chain; null when it has no opinion. */
  @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return null;
  }
}
