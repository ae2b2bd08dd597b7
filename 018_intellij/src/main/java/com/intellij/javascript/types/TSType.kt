/*
 * The smallest TS type view: its symbol, property lookup by name, and conversion to a JSType.
 */
package com.intellij.javascript.types

import com.intellij.lang.javascript.psi.JSType

interface TSType {
  val symbol: TSSymbol?

  fun getProperty(name: String): TSSymbol?

  fun asJSType(): JSType?
}
