// Stand-in for the host: a symbol of the web symbols framework (a name in a namespace and kind, with properties).
package com.intellij.webSymbols

interface WebSymbol {
  /** Framework-specific properties of the symbol by name; none here. */
  val properties: Map<String, Any>
    get() = emptyMap()

  /** The symbol's type (for JavaScript symbols a JS type), null when it has none. */
  val type: Any?
    get() = null
}
