package com.intellij.javascript.webSymbols

import com.intellij.lang.javascript.psi.JSType
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItem

object JSWebSymbolUtils {

  /**
   * The item with the presentable text of the symbol's JavaScript type as its type text. A type text
   * already set on the item is kept; an item without a symbol, or whose symbol has no JS type, is
   * returned unchanged.
   */
  fun WebSymbolCodeCompletionItem.decorateWithSymbolType(symbol: WebSymbol?): WebSymbolCodeCompletionItem {
    if (typeText != null) return this
    val type = symbol?.type as? JSType ?: return this
    return withTypeText(type.getTypeText(JSType.TypeTextFormat.PRESENTABLE))
  }
}
