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

  override fun getSymbol(): TSSymbol? {
    TODO("Not yet implemented")
  }

  override fun getAliasSymbol(): TSSymbol? {
    TODO("Not yet implemented")
  }

  /**
   * Properties come straight from the wrapped JS type, so they match the members that asJSType
   * exposes.
   */
  override fun getProperties(): List<TSSymbol> =
    jsType.getTSSymbolProperties()

  override fun getCallSignatures(): List<TSSignature> {
    TODO("Not yet implemented")
  }

  override fun getIndexInfos(): List<TSIndexInfo> {
    TODO("Not yet implemented")
  }
}
