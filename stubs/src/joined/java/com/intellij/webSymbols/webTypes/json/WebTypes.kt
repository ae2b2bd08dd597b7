// Stand-in for the host: the model of a web-types file (the parts the callers read).
package com.intellij.webSymbols.webTypes.json

/** A whole web-types file. */
class WebTypes(
  val name: String?,
  val version: String?,
  val framework: String?,
  /** "js-types-syntax": how the type references of the file are written. */
  val jsTypesSyntax: String?,
  val contributions: Contributions,
)

/** The symbols a web-types file contributes, by namespace ("html", "css", "js") and kind ("elements", ...). */
class Contributions(val byNamespace: Map<String, Map<String, List<BaseContribution>>>) {
  fun get(namespace: String, kind: String): List<BaseContribution> = byNamespace[namespace]?.get(kind) ?: emptyList()
}

/** One contributed symbol, with the symbols nested in it by namespace and kind. */
class BaseContribution(
  val name: String?,
  val description: String?,
  val source: SourceBase?,
  val contributions: Contributions,
)

/** Where a contributed symbol is declared. */
interface SourceBase

/** "source": {"file": ..., "offset": ...} */
class SourceFileOffset(val file: String?, val offset: Int?) : SourceBase

/** "source": {"module": ..., "symbol": ...}; without a module the package itself is meant. */
class SourceSymbol(val module: String?, val symbol: String?) : SourceBase
