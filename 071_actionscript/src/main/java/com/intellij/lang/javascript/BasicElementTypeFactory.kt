package com.intellij.lang.javascript

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.tree.IElementType
import kotlin.reflect.KClass

/**
 * Looks element types up by name through the application service [supplierClass], which the full language support
 * registers.
 */
class BasicElementTypeFactory<T : BasicElementTypeFactory.ElementTypesSupplier>(private val supplierClass: KClass<T>) {
  /** An application service that hands out the element types of a language by name. */
  interface ElementTypesSupplier {
    fun getElementType(name: String): IElementType
  }

  fun getElementType(name: String): IElementType =
    ApplicationManager.getApplication().getService(supplierClass.java).getElementType(name)
}
