/*
 * Declares the TypeScript JSX dialect with TSX options, the "text/tsx" and "tsx" constructor
 * values, and TypeScriptJSXFileType as its associated file type.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.TypeScriptJSXFileType
import com.intellij.openapi.fileTypes.LanguageFileType

object TypeScriptJSXLanguageDialect : JSLanguageDialect("TypeScript JSX", DialectOptionHolder.TSX, JavaScriptSupportLoader.TYPESCRIPT, "text/tsx", "tsx") {

  override fun getAssociatedFileType(): LanguageFileType {
    return TypeScriptJSXFileType
  }

  /**
   * True when the inherited check passes or when ECMA_SCRIPT_6 itself is at least other.
   */
  override fun isAtLeast(other: JSLanguageDialect): Boolean {
    return super.isAtLeast(other) || JavaScriptSupportLoader.ECMA_SCRIPT_6.isAtLeast(other)
  }
}
