/*
 * Wraps an existing import path configuration and forwards every query to it unchanged except the
 * extension list. A non-empty extensions list replaces the base configuration's extensions, while
 * an empty one falls back to them. WebBundlerReferenceContributor wraps its configuration this way
 * so import paths built from bundler aliases use the bundler's extensions.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

open class WebBundlerOverrideExtensionsConfiguration(val base: JSImportPathConfiguration, val extensions: List<String>) : JSImportPathConfiguration {

  override fun getPlace(): PsiElement {
    return base.place
  }

  override fun getElementToImport(): PsiElement? {
    return base.elementToImport
  }

  override fun getPlaceRoot(): VirtualFile? {
    return base.placeRoot
  }

  override fun getImportedName(): String? {
    return base.importedName
  }

  override fun getFileToImport(): VirtualFile {
    return base.fileToImport
  }

  override fun getImportedFileRoot(): VirtualFile? {
    return base.importedFileRoot
  }

  override fun isProcessRootPaths(): Boolean {
    return base.isProcessRootPaths
  }

  override fun useExistingImports(): Boolean {
    return base.useExistingImports()
  }

  override fun relativeForSamePathMappings(): Boolean {
    return base.relativeForSamePathMappings()
  }

  /**
   * Example: extensions [".vue", ".ts"] yields exactly those two whatever the base says; with []
   * the base array is returned. A new array is built on each call.
   */
  override fun extensions(): Array<String> {
    if (extensions.isEmpty()) {
      return base.extensions()
    } else {
      return extensions.toTypedArray()
    }
  }

  override fun getTsConfig(): TypeScriptConfig? {
    return base.tsConfig
  }

  override fun forceExtension(): Boolean {
    return base.forceExtension()
  }

  override fun usePathMappings(): Boolean {
    return base.usePathMappings()
  }
}
