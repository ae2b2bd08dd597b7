package com.intellij.lang.javascript.stubs.factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.psi.tree.IElementType

/**
 * Builds the stubs of one JavaScript element type. The element type is asked of the lambda on each
 * read, so the holder of the element types is touched only when the factory is used.
 */
abstract class JSStubFactory<S : StubElement<*>, P : PsiElement>(private val elementTypeProvider: () -> IElementType) :
  StubElementFactory<S, P> {
  val elementType: IElementType
    get() = elementTypeProvider()

  abstract fun createStub(psi: P, parentStub: StubElement<out PsiElement>?): S
}
