// Stand-in for the host: what is known about the place a web symbols query runs in.
package com.intellij.webSymbols.context

interface WebSymbolsContext {
  /** The framework detected at the place, null when none is. */
  val framework: String?
}
