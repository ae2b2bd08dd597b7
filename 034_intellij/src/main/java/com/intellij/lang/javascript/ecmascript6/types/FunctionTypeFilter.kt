/*
 * Narrows a JSType to JSFunctionType, returning null for any other type so callers can map and
 * drop non-function types.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSType

internal object FunctionTypeFilter : (JSType) -> JSFunctionType? {
  override fun invoke(type: JSType): JSFunctionType? {
    return type as? JSFunctionType
  }
}
