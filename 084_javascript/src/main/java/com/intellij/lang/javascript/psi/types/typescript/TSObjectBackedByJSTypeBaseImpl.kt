/*
 * Adapts a wrapped JS type to the TypeScript object-type view for subclasses. The TSTypeFromJSType
 * base holds the wrapped value and answers asJSType and getProperty, while the property list here
 * comes from the same wrapped type.
 */
package com.intellij.lang.javascript.psi.types.typescript

import com.intellij.javascript.types.TSIndexInfo
import com.intellij.javascript.types.TSObjectType
import com.intellij.javascript.types.TSSignature
import com.intellij.javascript.types.TSSymbol
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl

/**
 * A base class to back [TSObjectType] with [JSType].
 *
 * TODO: implement all TS-specific properties meaningfully
 */
abstract class TSObjectBackedByJSTypeBaseImpl<T : JSTypeBaseImpl>(
  jsType: T,
) : TSTypeFromJSType<T>(jsType), TSObjectType {

  override val symbol: TSSymbol? get() {
    TODO("Not yet implemented")
  }

  override val aliasSymbol: TSSymbol? get() {
    TODO("Not yet implemented")
  }

  /**
   * Not cached: each read asks the wrapped type again.
   */
  override val properties: List<TSSymbol> get() =
    jsType.getTSSymbolProperties()

  override val callSignatures: List<TSSignature> get() {
    TODO("Not yet implemented")
  }

  override val indexInfos: List<TSIndexInfo> get() {
    TODO("Not yet implemented")
  }
}
