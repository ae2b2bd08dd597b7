/*
 * Declares the single Flow JS dialect object, configured with the FLOW option holder and the
 * ECMA_SCRIPT_6 dialect.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavaScriptSupportLoader

object FlowJSLanguageDialect : JSLanguageDialect("Flow JS", DialectOptionHolder.FLOW, JavaScriptSupportLoader.ECMA_SCRIPT_6)
