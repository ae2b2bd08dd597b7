/*
 * Singleton function object that builds a JSAsyncReturnType by passing a type source and character
 * iterator to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

private object JSAsyncReturnTypeFactory : (JSTypeSource, CharacterIterator) -> JSAsyncReturnType {
  override fun invoke(typeSource: JSTypeSource, iterator: CharacterIterator) : JSAsyncReturnType {
    return JSAsyncReturnType(typeSource, iterator)
  }
}
