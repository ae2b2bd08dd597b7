/*
 * Stub factory for ES6 import specifier aliases. The base JSStubFactory gets its element type from
 * a lambda, and createStub wraps the PSI alias and its parent stub in
 * ES6ImportSpecifierAliasStubImpl.
 */
package com.intellij.lang.javascript.stubs.factories

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportSpecifierAliasStubImpl
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.lang.javascript.JSElementType
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement

/**
 * The cast throws ClassCastException wherever the lambda is evaluated if IMPORT_SPECIFIER_ALIAS is
 * not a JSElementType.
 */
class ES6ImportSpecifierAliasStubFactory : JSStubFactory<ES6ImportSpecifierAliasStub, ES6ImportSpecifierAlias>(
  { JSElementTypesImpl.IMPORT_SPECIFIER_ALIAS as JSElementType }
) {

  // shouldCreateStub is not overridden here, so the base class alone decides whether a node gets a
  // stub.
  override fun createStub(psi: ES6ImportSpecifierAlias, parentStub: StubElement<out PsiElement>?): ES6ImportSpecifierAliasStub {
    return ES6ImportSpecifierAliasStubImpl(psi, parentStub)
  }

}
