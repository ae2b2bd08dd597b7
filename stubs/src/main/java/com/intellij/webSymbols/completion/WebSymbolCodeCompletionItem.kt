// Stand-in for the host: one completion variant found by a web symbols query.
package com.intellij.webSymbols.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.webSymbols.WebSymbol
import javax.swing.Icon

interface WebSymbolCodeCompletionItem {
  val name: String

  /** Where the variant starts, counted from the start of the completed name. */
  val offset: Int

  /** The symbol the variant stands for, null when it stands for none. */
  val symbol: WebSymbol?

  val icon: Icon?

  val typeText: String?

  fun withName(name: String): WebSymbolCodeCompletionItem

  fun withOffset(offset: Int): WebSymbolCodeCompletionItem

  fun withIcon(icon: Icon?): WebSymbolCodeCompletionItem

  fun withTypeText(typeText: String?): WebSymbolCodeCompletionItem

  fun addToResult(parameters: CompletionParameters, result: CompletionResultSet)

  companion object {
    /** A variant holding the given values; the stand-in adds nothing to a result. */
    @JvmStatic
    fun create(name: String, offset: Int = 0, symbol: WebSymbol? = null, icon: Icon? = null, typeText: String? = null): WebSymbolCodeCompletionItem =
      Item(name, offset, symbol, icon, typeText)
  }
}

private data class Item(override val name: String, override val offset: Int, override val symbol: WebSymbol?,
                        override val icon: Icon?, override val typeText: String?) : WebSymbolCodeCompletionItem {
  override fun withName(name: String): WebSymbolCodeCompletionItem = copy(name = name)
  override fun withOffset(offset: Int): WebSymbolCodeCompletionItem = copy(offset = offset)
  override fun withIcon(icon: Icon?): WebSymbolCodeCompletionItem = copy(icon = icon)
  override fun withTypeText(typeText: String?): WebSymbolCodeCompletionItem = copy(typeText = typeText)
  override fun addToResult(parameters: CompletionParameters, result: CompletionResultSet) {}
}
