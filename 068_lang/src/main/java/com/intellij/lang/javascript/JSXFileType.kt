/*
 * Defines JSX as a secondary language file type backed by the ECMAScript 6 dialect, with its text
 * taken from the core message bundle and a JSX icon.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.types.JavaScriptDialectFileType
import com.intellij.openapi.fileTypes.LanguageFileType

import icons.JavaScriptCoreIcons

object JSXFileType : LanguageFileType(JavaScriptSupportLoader.ECMA_SCRIPT_6), JavaScriptDialectFileType {
  const val DEFAULT_EXTENSION = "jsx"

  override fun getName() = "JSX"
  override fun getDescription() = JavaScriptCoreBundle.message("filetype.jsx.description")
  override fun getDisplayName(): String = JavaScriptCoreBundle.message("filetype.jsx.display.name")
  /**
   * Yields the same "jsx" as DEFAULT_EXTENSION, read from the shared constant table.
   */
  override fun getDefaultExtension() = JavaScriptSupportLoader.JSX_FILE_EXTENSION
  override fun getIcon() = JavaScriptCoreIcons.FileTypes.Jsx
  override fun isSecondary() = true
  override fun getDefaultLanguage(): JSLanguageDialect = JavaScriptSupportLoader.ECMA_SCRIPT_6 as JSLanguageDialect
}
