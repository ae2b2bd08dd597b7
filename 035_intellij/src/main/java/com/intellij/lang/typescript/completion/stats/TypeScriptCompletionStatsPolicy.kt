/*
 * Keeps completion statistics logging enabled for TypeScript and turns on the n-gram model.
 */
package com.intellij.lang.typescript.completion.stats

import com.intellij.stats.CompletionStatsPolicy

class TypeScriptCompletionStatsPolicy : CompletionStatsPolicy {
  override fun isStatsLogDisabled(): Boolean = false

  override fun useNgramModel(): Boolean = true
}
