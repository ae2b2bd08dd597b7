/*
 * Stub for an export-specifier alias. The PSI constructor tags it with
 * JSElementTypesImpl.EXPORT_SPECIFIER_ALIAS, the stream constructor with
 * JSElementTypes.EXPORT_SPECIFIER_ALIAS. All qualified-object data is handled by
 * JSQualifiedObjectStubBase.
 */
package com.intellij.lang.ecmascript6.stubs.impl

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportSpecifierAliasImpl
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class ES6ExportSpecifierAliasStubImpl : JSQualifiedObjectStubBase<ES6ExportSpecifierAlias>, ES6ExportSpecifierAliasStub {
  constructor(psiElement: ES6ExportSpecifierAlias, parent: StubElement<*>?) :
    super(psiElement, parent, JSElementTypesImpl.EXPORT_SPECIFIER_ALIAS)

  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?) : super(dataStream, parentStub, JSElementTypes.EXPORT_SPECIFIER_ALIAS)

  /**
   * Rebuilds the PSI from the stub alone, with no parsed tree.
   */
  override fun createPsi(): ES6ExportSpecifierAlias {
    return ES6ExportSpecifierAliasImpl(this)
  }
}
