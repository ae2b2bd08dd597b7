// Stand-in for the host: one completion variant found by a web symbols query.
package com.intellij.webSymbols.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet

interface WebSymbolCodeCompletionItem {
  val name: String

  /** Where the variant starts, counted from the start of the completed name. */
  val offset: Int

  fun withName(name: String): WebSymbolCodeCompletionItem

  fun withOffset(offset: Int): WebSymbolCodeCompletionItem

  fun addToResult(parameters: CompletionParameters, result: CompletionResultSet)
}
