/*
 * Adapts a function item to its function type by delegating to
 * TypeScriptTypeParser.buildFunctionType, as a stateless Function singleton for mapping utilities.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSFunctionItem
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.util.Function

internal object FunctionItemToType : Function<JSFunctionItem, JSFunctionType> {
  override fun `fun`(el: JSFunctionItem): JSFunctionType = TypeScriptTypeParser.buildFunctionType(el)
}
