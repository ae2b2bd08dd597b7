package com.intellij.lang.actionscript

import com.intellij.psi.tree.IElementType
import java.util.concurrent.ConcurrentHashMap

/**
 * The registered [BasicActionScriptElementTypesSupplierService]: one element type for each name, made on the first lookup.
 */
class ActionScriptElementTypesSupplierService : BasicActionScriptElementTypesSupplierService {
  private val types = ConcurrentHashMap<String, IElementType>()

  override fun getElementType(name: String): IElementType = types.computeIfAbsent(name) { IElementType(it, null) }
}
