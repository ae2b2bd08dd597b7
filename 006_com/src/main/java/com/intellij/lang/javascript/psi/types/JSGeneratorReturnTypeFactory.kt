/*
 * Singleton function object that creates a JSGeneratorReturnType by passing the type source and
 * character iterator unchanged to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

private object JSGeneratorReturnTypeFactory : (JSTypeSource, CharacterIterator) -> JSGeneratorReturnType {
  override fun invoke(typeSource: JSTypeSource, iterator: CharacterIterator) : JSGeneratorReturnType {
    return JSGeneratorReturnType(typeSource, iterator)
  }
}
