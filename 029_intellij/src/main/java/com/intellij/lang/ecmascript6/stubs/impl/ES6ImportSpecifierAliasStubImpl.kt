/*
 * Stub for an import-specifier alias. The PSI constructor tags it with
 * JSElementTypesImpl.IMPORT_SPECIFIER_ALIAS, the stream constructor with
 * JSElementTypes.IMPORT_SPECIFIER_ALIAS. Storage and serialization come entirely from
 * JSQualifiedObjectStubBase.
 */
package com.intellij.lang.ecmascript6.stubs.impl

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportSpecifierAliasImpl
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class ES6ImportSpecifierAliasStubImpl : JSQualifiedObjectStubBase<ES6ImportSpecifierAlias>, ES6ImportSpecifierAliasStub {
  constructor(psiElement: ES6ImportSpecifierAlias, parent: StubElement<*>?) :
    super(psiElement, parent, JSElementTypesImpl.IMPORT_SPECIFIER_ALIAS)

  constructor(dataStream: StubInputStream, parentStub: StubElement<*>?) : super(dataStream, parentStub, JSElementTypes.IMPORT_SPECIFIER_ALIAS)

  /**
   * Wraps this stub in a new PSI element; no parsed tree is needed.
   */
  override fun createPsi(): ES6ImportSpecifierAlias {
    return ES6ImportSpecifierAliasImpl(this)
  }
}
