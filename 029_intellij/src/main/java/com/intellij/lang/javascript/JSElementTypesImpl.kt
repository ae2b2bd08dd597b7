package com.intellij.lang.javascript

import com.intellij.lang.ecmascript6.ES6ElementTypes
import com.intellij.psi.tree.IElementType

/**
 * The element types that stub factories and serializers register under; each is the one the
 * element type holders of this tree already define.
 */
object JSElementTypesImpl {
  @JvmField
  val DEFINITION_EXPRESSION: IElementType = JSElementTypes.DEFINITION_EXPRESSION

  @JvmField
  val EXPORT_SPECIFIER_ALIAS: IElementType = ES6ElementTypes.EXPORT_SPECIFIER_ALIAS

  @JvmField
  val IMPORT_SPECIFIER_ALIAS: IElementType = ES6ElementTypes.IMPORT_SPECIFIER_ALIAS
}
