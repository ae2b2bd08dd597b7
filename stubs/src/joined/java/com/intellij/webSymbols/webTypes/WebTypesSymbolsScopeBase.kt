// Stand-in for the host: a scope of web symbols made of the web-types files added to it.
package com.intellij.webSymbols.webTypes

import com.intellij.model.Pointer
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.context.WebSymbolsContextRulesProvider
import com.intellij.webSymbols.query.WebSymbolNameConversionRulesProvider
import com.intellij.webSymbols.webTypes.json.WebTypes

abstract class WebTypesSymbolsScopeBase : WebSymbolsScope, WebSymbolsContextRulesProvider {

  private val webTypesContributions = LinkedHashMap<WebTypes, WebTypesJsonOrigin>()

  /** Raised by subclasses each time they change the set of web-types. */
  protected var modCount: Long = 0

  val modificationCount: Long
    get() = modCount

  /** The web-types files in this scope, in the order they were added, with their origins. */
  val webTypes: Map<WebTypes, WebTypesJsonOrigin>
    get() = synchronized(webTypesContributions) { LinkedHashMap(webTypesContributions) }

  protected fun addWebTypes(webTypes: WebTypes, origin: WebTypesJsonOrigin) {
    synchronized(webTypesContributions) { webTypesContributions[webTypes] = origin }
  }

  protected fun removeWebTypes(webTypes: WebTypes) {
    synchronized(webTypesContributions) { webTypesContributions.remove(webTypes) }
  }

  /** The stand-in host matches names as written, for every framework. */
  fun getNameConversionRulesProvider(framework: String): WebSymbolNameConversionRulesProvider =
    object : WebSymbolNameConversionRulesProvider {}

  abstract override fun createPointer(): Pointer<out WebTypesSymbolsScopeBase>
}
