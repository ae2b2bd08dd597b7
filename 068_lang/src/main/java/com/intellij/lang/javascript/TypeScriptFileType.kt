/*
 * Defines the TypeScript file type over the TypeScript dialect with the "ts" extension;
 * TypeScriptLanguageDialect reports it as its associated file type.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.fileTypes.LanguageFileType

import icons.JavaScriptCoreIcons

object TypeScriptFileType : LanguageFileType(JavaScriptSupportLoader.TYPESCRIPT) {
  override fun getName() = "TypeScript"
  override fun getDescription() = JavaScriptCoreBundle.message("filetype.typescript.description")
  override fun getDefaultExtension() = JavaScriptSupportLoader.TYPESCRIPT_FILE_EXTENSION
  override fun getIcon() = JavaScriptCoreIcons.FileTypes.TypeScriptFile
}
