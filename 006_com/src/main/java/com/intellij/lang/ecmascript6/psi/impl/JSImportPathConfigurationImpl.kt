/*
 * Holds the settings used to build an import path from a place in the code to a file, and
 * optionally to an element in that file. The target file, element, reuse flag and TypeScript
 * config are fixed when the object is built. The code style options for absolute paths and path
 * mappings are read again from the place's settings on each call. The file extensions offered
 * depend on whether the place is TypeScript.
 */
package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.javascript.JSFileReference
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

class JSImportPathConfigurationImpl : JSImportPathConfiguration {
  private val myFileToImport: VirtualFile
  private val myUseExistingImports: Boolean
  private val myPlace: PsiElement
  private val myElementToImport: PsiElement?
  private val myTsConfig: TypeScriptConfig?

  private fun config(place: PsiElement): TypeScriptConfig? {
    return if (DialectDetector.isTypeScript(place)) {
      TypeScriptConfigUtil.getConfigForPsiFile(place.containingFile.originalFile)
    } else null
  }

  constructor(place: PsiElement, elementToImport: PsiElement?, virtualFile: VirtualFile,
              useExistingImports: Boolean = true) {
    myFileToImport = virtualFile
    myUseExistingImports = useExistingImports
    myPlace = place
    myElementToImport = elementToImport
    // Looked up once here, so later changes to the tsconfig are not reflected in this instance.
    myTsConfig = config(place)
  }

  /**
   * Used when there is no element to import; it also turns off reuse of existing imports.
   */
  constructor(place: PsiElement, virtualFile: VirtualFile) : this(place, null, virtualFile, false)

  override fun forceExtension(): Boolean {
    return false
  }

  override fun isProcessRootPaths(): Boolean {
    return JSCodeStyleSettings.isUseAbsolutePath(myPlace)
  }

  override fun getFileToImport(): VirtualFile {
    return myFileToImport
  }

  override fun getPlace(): PsiElement {
    return myPlace
  }

  override fun getElementToImport(): PsiElement? {
    return myElementToImport
  }

  override fun getTsConfig(): TypeScriptConfig? {
    return myTsConfig
  }

  override fun useExistingImports(): Boolean {
    return myUseExistingImports
  }

  /**
   * Any USE_PATH_MAPPING option other than NEVER enables mappings.
   */
  override fun usePathMappings(): Boolean {
    return JSCodeStyleSettings.getSettings(myPlace).USE_PATH_MAPPING !=
           JSCodeStyleSettings.PathMappingOption.NEVER
  }

  /**
   * True only for DIFFERENT_PATHS; with NEVER, usePathMappings is already false.
   */
  override fun relativeForSamePathMappings(): Boolean {
    return JSCodeStyleSettings.getSettings(myPlace).USE_PATH_MAPPING ==
           JSCodeStyleSettings.PathMappingOption.DIFFERENT_PATHS
  }

  /**
   * TypeScript places get every resolver extension with its dot; other places get the implicit
   * JavaScript set.
   */
  override fun extensions(): Array<String?> {
    return if (DialectDetector.isTypeScript(myPlace)) {
      TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot().toTypedArray()
    }
    else JSFileReference.IMPLICIT_EXTENSIONS
  }
}
