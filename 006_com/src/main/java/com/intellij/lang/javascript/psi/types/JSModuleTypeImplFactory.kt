/*
 * Singleton function object building a JSModuleTypeImpl by handing a type source and character
 * iterator to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

private object JSModuleTypeImplFactory : (JSTypeSource, CharacterIterator) -> JSModuleTypeImpl {
  override fun invoke(typeSource: JSTypeSource, iterator: CharacterIterator) : JSModuleTypeImpl {
    return JSModuleTypeImpl(typeSource, iterator)
  }
}
