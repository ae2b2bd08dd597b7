// Stand-in for the host: a language's say in the completion statistics (logging, the n-gram model).
package com.intellij.stats;

import com.intellij.lang.LanguageExtension;

public interface CompletionStatsPolicy {
  LanguageExtension<CompletionStatsPolicy> INSTANCE = new LanguageExtension<>("com.intellij.completion.stats.policy");

  default boolean isStatsLogDisabled() {
    return false;
  }

  default boolean useNgramModel() {
    return false;
  }
}
