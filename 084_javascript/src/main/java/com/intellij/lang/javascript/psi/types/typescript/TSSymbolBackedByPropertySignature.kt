package com.intellij.lang.javascript.psi.types.typescript

import com.intellij.javascript.types.TSSymbol
import com.intellij.lang.javascript.psi.JSRecordType

/**
 * A TS symbol for a property signature of a JS record type.
 */
class TSSymbolBackedByPropertySignature(val propertySignature: JSRecordType.PropertySignature) : TSSymbol
