/*
 * Private singleton function object that builds a JSStubBasedExpressionType by passing the type
 * source and the iterator, named position here, unchanged to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType

import java.text.CharacterIterator

private object JSStubBasedExpressionTypeFactory : (JSTypeSource, CharacterIterator) -> JSStubBasedExpressionType {
  override fun invoke(typeSource: JSTypeSource,
                      position: CharacterIterator) : JSStubBasedExpressionType {
    return JSStubBasedExpressionType(typeSource, position)
  }
}
