/*
 * Extracts a parameter decorator's simple type, which may be null, as a stateless Function
 * singleton for mapping over parameters.
 */
package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator
import com.intellij.lang.javascript.psi.JSType
import com.intellij.util.Function

internal object SimpleTypeOfParameter : Function<JSParameterTypeDecorator, JSType?> {
  override fun `fun`(el: JSParameterTypeDecorator): JSType? {
    return el.simpleType
  }
}
