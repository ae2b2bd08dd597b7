/*
 * Declares the TypeScript dialect with TS options and TypeScriptFileType as its associated file
 * type.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.openapi.fileTypes.LanguageFileType

object TypeScriptLanguageDialect : JSLanguageDialect("TypeScript", DialectOptionHolder.TS) {

  override fun getAssociatedFileType(): LanguageFileType {
    return TypeScriptFileType
  }

  /**
   * Also true whenever the plain JavaScript language is at least other.
   */
  override fun isAtLeast(other: JSLanguageDialect): Boolean {
    return super.isAtLeast(other) || JavascriptLanguage.isAtLeast(other)
  }
}
