package com.intellij.lang.javascript.psi.types.typescript

import com.intellij.javascript.types.TSSymbol
import com.intellij.javascript.types.TSType
import com.intellij.lang.javascript.psi.JSType

/**
 * This class exists just to call [asJSType] for [TSType]s that are actually just wrappers
 * around [jsType].
 */
abstract class TSTypeFromJSType<T : JSType>(protected val jsType: T) : TSType {

  /**
   * A plain wrapped JS type has no TS symbol of its own, so null is the default.
   */
  override val symbol: TSSymbol?
    get() = null

  override fun asJSType(): JSType =
    jsType

  /**
   * A name the record view does not have gives null, not an error.
   */
  override fun getProperty(name: String): TSSymbol? =
    jsType.asRecordType().findPropertySignature(name)?.let { TSSymbolBackedByPropertySignature(it) }
}
