/*
 * Private singleton function object that builds a JSBestChoiceTypeImpl, from the evaluable
 * package, by handing the source and character iterator straight to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSBestChoiceTypeImpl

import java.text.CharacterIterator

private object JSBestChoiceTypeImplFactory : (JSTypeSource, CharacterIterator) -> JSBestChoiceTypeImpl {
  override fun invoke(source: JSTypeSource, iterator: CharacterIterator) : JSBestChoiceTypeImpl {
    return JSBestChoiceTypeImpl(source, iterator)
  }
}
