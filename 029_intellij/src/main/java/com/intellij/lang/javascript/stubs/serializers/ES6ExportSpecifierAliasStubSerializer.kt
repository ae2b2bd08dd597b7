/*
 * Reads ES6 export specifier alias stubs back from the stub stream. It passes the stream and the
 * parent stub to the stub implementation's constructor, and gives the JSStubSerializer base a
 * lambda that returns EXPORT_SPECIFIER_ALIAS.
 */
package com.intellij.lang.javascript.stubs.serializers

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub
import com.intellij.lang.ecmascript6.stubs.impl.ES6ExportSpecifierAliasStubImpl
import com.intellij.lang.javascript.JSElementTypesImpl
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubInputStream

class ES6ExportSpecifierAliasStubSerializer : JSStubSerializer<ES6ExportSpecifierAliasStub, ES6ExportSpecifierAlias>({
  JSElementTypesImpl.EXPORT_SPECIFIER_ALIAS
}) {
  // The field layout is read inside ES6ExportSpecifierAliasStubImpl's stream constructor.
  override fun deserialize(dataStream: StubInputStream, parentStub: StubElement<*>?): ES6ExportSpecifierAliasStub {
    return ES6ExportSpecifierAliasStubImpl(dataStream, parentStub)
  }

}
