// Stand-in for the host: the folded ranges of an editor; none are kept here.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FoldingModel {
  default @Nullable FoldRegion addFoldRegion(int startOffset, int endOffset, @NotNull String placeholderText) {
    return null;
  }

  default void runBatchFoldingOperation(@NotNull Runnable operation) {
    operation.run();
  }
}
