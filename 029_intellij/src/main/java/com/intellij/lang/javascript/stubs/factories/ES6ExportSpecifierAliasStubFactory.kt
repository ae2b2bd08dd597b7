/*
 * Stub factory for ES6 export specifier aliases. The base JSStubFactory gets its element type from
 * a lambda, and createStub wraps the PSI alias and its parent stub in
 * ES6ExportSpecifierAliasStubImpl.
 */
package com.intellij.lang.javascript.stubs.factories

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportSpecifierAliasStubImpl
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.lang.javascript.JSElementType
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement

/**
 * The cast throws ClassCastException wherever the lambda is evaluated if EXPORT_SPECIFIER_ALIAS is
 * not a JSElementType.
 */
class ES6ExportSpecifierAliasStubFactory : JSStubFactory<ES6ExportSpecifierAliasStub, ES6ExportSpecifierAlias>(
    { JSElementTypesImpl.EXPORT_SPECIFIER_ALIAS as JSElementType }) {

  // shouldCreateStub is not overridden here, so the base class alone decides whether a node gets a
  // stub.
  override fun createStub(psi: ES6ExportSpecifierAlias, parentStub: StubElement<out PsiElement>?): ES6ExportSpecifierAliasStub {
    return ES6ExportSpecifierAliasStubImpl(psi, parentStub)
  }

}
