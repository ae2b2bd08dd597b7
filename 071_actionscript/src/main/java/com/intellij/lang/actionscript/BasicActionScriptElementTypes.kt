/*
 * Exposes ActionScript element types as static JVM fields, each fetched by name from one shared
 * factory that is bound to the supplier service class. Each field is set once, in declaration
 * order, when the object is first initialized.
 */
package com.intellij.lang.actionscript

import com.intellij.lang.javascript.BasicElementTypeFactory
import com.intellij.openapi.progress.Cancellation
import com.intellij.psi.tree.IElementType
import org.jetbrains.annotations.ApiStatus
import kotlin.jvm.JvmField

/**
 * Selected ActionScript element types, looked up by name through [BasicActionScriptElementTypesSupplierService].
 */
@ApiStatus.Internal
object BasicActionScriptElementTypes {
  /**
   * Declared before every field so that it is already set when their initializers run in
   * declaration order.
   */
  private val factory = BasicElementTypeFactory(BasicActionScriptElementTypesSupplierService::class)
  /**
   * An explicit variable declared using VAR keyword
   */
  // The first lookup runs during class initialization and must not be cancelled midway
  @JvmField
  val ACTIONSCRIPT_VARIABLE: IElementType = Cancellation.forceNonCancellableSectionInClassInitializer {
    factory.getElementType("ACTIONSCRIPT_VARIABLE")
  }
  /**
   * This and the later lookups run outside the non-cancellable wrapper that only the first field
   * uses.
   */
  @JvmField
  val ACTIONSCRIPT_FUNCTION: IElementType = factory.getElementType("ACTIONSCRIPT_FUNCTION")
  @JvmField
  val ACTIONSCRIPT_FUNCTION_EXPRESSION: IElementType = factory.getElementType("ACTIONSCRIPT_FUNCTION_EXPRESSION")
  @JvmField
  val USE_NAMESPACE_DIRECTIVE: IElementType = factory.getElementType("USE_NAMESPACE_DIRECTIVE")
  @JvmField
  val INCLUDE_DIRECTIVE: IElementType = factory.getElementType("INCLUDE_DIRECTIVE")
  @JvmField
  val NAMESPACE_DECLARATION: IElementType = factory.getElementType("NAMESPACE_DECLARATION")
  @JvmField
  val ACTIONSCRIPT_PARAMETER: IElementType = factory.getElementType("ACTIONSCRIPT_PARAMETER")

  @JvmField
  val ACTIONSCRIPT_ATTRIBUTE_LIST: IElementType = factory.getElementType("ACTIONSCRIPT_ATTRIBUTE_LIST")

  @JvmField
  val ACTIONSCRIPT_CLASS: IElementType = factory.getElementType("ACTIONSCRIPT_CLASS")
}
