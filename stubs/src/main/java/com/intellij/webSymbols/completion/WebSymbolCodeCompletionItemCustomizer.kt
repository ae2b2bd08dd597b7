// Stand-in for the host: an extension that may change each completion variant a web symbols query offers.
package com.intellij.webSymbols.completion

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

interface WebSymbolCodeCompletionItemCustomizer {
  /** The variant to offer instead of [item] (or [item] itself) for a query of [namespace] and [kind] at [location]. */
  fun customize(item: WebSymbolCodeCompletionItem, framework: String?, namespace: String, kind: String, location: PsiElement): WebSymbolCodeCompletionItem

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<WebSymbolCodeCompletionItemCustomizer> =
      ExtensionPointName.create("com.intellij.webSymbols.codeCompletionItemCustomizer")
  }
}
