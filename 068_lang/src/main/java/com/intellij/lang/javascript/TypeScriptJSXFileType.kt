/*
 * Defines the TypeScript JSX file type over the TYPESCRIPT_JSX dialect with the "tsx" extension;
 * TypeScriptJSXLanguageDialect reports it as its associated file type.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.fileTypes.LanguageFileType

import icons.JavaScriptCoreIcons

object TypeScriptJSXFileType : LanguageFileType(JavaScriptSupportLoader.TYPESCRIPT_JSX) {
  override fun getName() = "TypeScript JSX"
  override fun getDescription() = JavaScriptCoreBundle.message("filetype.typescript.jsx.description")
  override fun getDefaultExtension() = JavaScriptSupportLoader.TSX_FILE_EXTENSION
  override fun getIcon() = JavaScriptCoreIcons.FileTypes.TSX
}
