package com.intellij.lang.javascript.stubs.serializers

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubSerializer
import com.intellij.psi.tree.IElementType

/**
 * Reads back the stubs of one JavaScript element type. The element type is asked of the lambda on
 * each read, like [com.intellij.lang.javascript.stubs.factories.JSStubFactory].
 */
abstract class JSStubSerializer<S : StubElement<*>, P : PsiElement>(private val elementTypeProvider: () -> IElementType) :
  StubSerializer<S> {
  val elementType: IElementType
    get() = elementTypeProvider()
}
