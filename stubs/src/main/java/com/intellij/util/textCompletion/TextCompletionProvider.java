// Stand-in for the host: completes text typed into a field.
package com.intellij.util.textCompletion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TextCompletionProvider {
  /** The part of the text before the caret that completion replaces; null when nothing is completed there. */
  default @Nullable String getPrefix(@NotNull String text, int offset) {
    return null;
  }

  /** Adds the variants for the prefix. */
  default void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull String prefix, @NotNull CompletionResultSet result) {
  }
}
