/*
 * Builds maximum-priority completion items for TSSymbols and leaves icon and type text to
 * TSSymbolExpensiveRenderer. A null symbol gives no item.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.javascript.types.TSSymbol

object TSSymbolLookupElementFactory {
  fun createLookupElement(symbol: TSSymbol?): LookupElement? {
    if (symbol == null) return null

    val allDeclarations = symbol.findPsiDeclarations()
    // The lookup item gets a PSI element only when there is exactly one declaration, but the
    // renderer always receives the full list.
    val psiDeclaration = allDeclarations.singleOrNull()

    return JSLookupUtilImpl.createPrioritizedLookupItem(psiDeclaration, symbol.escapedName, JSLookupPriority.MAX_PRIORITY, false,
                                                        JSLookupContext(null, null), false, null, null) { baseRenderer ->
      TSSymbolExpensiveRenderer(baseRenderer!!, symbol, allDeclarations)
    }
  }
}
