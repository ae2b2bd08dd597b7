/*
 * Reads ES6 import specifier alias stubs back from the stub stream. It passes the stream and the
 * parent stub to the stub implementation's constructor, and gives the JSStubSerializer base a
 * lambda that returns IMPORT_SPECIFIER_ALIAS.
 */
package com.intellij.lang.javascript.stubs.serializers

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub
import com.intellij.lang.ecmascript6.stubs.impl.ES6ImportSpecifierAliasStubImpl
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class ES6ImportSpecifierAliasStubSerializer : JSStubSerializer<ES6ImportSpecifierAliasStub, ES6ImportSpecifierAlias>({
  JSElementTypesImpl.IMPORT_SPECIFIER_ALIAS
}) {
  // The field layout is read inside ES6ImportSpecifierAliasStubImpl's stream constructor.
  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): ES6ImportSpecifierAliasStub {
    return ES6ImportSpecifierAliasStubImpl(dataStream, parentStub)
  }
}
