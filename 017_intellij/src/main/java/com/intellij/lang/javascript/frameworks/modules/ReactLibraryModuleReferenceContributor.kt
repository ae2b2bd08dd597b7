/*
 * Resolves the bare module specifier "react" in JavaScript code to the React library file supplied
 * by the core predefined libraries, and maps that same file back to "react" when a module path is
 * requested. getReferences and getModulePath both compare against getReactLibraryFile(), so each
 * one undoes the other; isApplicable limits both to JavaScript dialects.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider

class ReactLibraryModuleReferenceContributor : JSBaseModuleReferenceContributor() {
  override fun getReferences(unquotedRefText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?, isCommonJS: Boolean): Array<PsiReference> {
    // Only the exact text matches, so "react/jsx-runtime" or "React" gets no reference.
    if (unquotedRefText != "react") return PsiReference.EMPTY_ARRAY

    val react = JSCorePredefinedLibrariesProvider.getReactLibraryFile()

    // The range starts at the given offset and spans the unquoted text, so offset 1 with "react"
    // gives 1 to 6.
    val range = TextRange.create(offset, offset + unquotedRefText.length)
    return arrayOf(object : JSExactFileReference(host, range, listOf(react.path), TypeScriptUtil.TYPESCRIPT_EXTENSIONS) {
      // Uses the default module weight when ranked against other module references.
      override fun getWeight(): Int {
        return JSModuleBaseReference.ModuleTypes.DEFAULT.weight()
      }

      // Returns the element unchanged, so renaming the library file leaves the import text as
      // written.
      override fun handleElementRename(newElementName: String): PsiElement {
        return element
      }
    })
  }

  override fun isApplicable(host: PsiElement): Boolean {
    return DialectDetector.isJavaScript(host)
  }

  override fun getModulePath(context: PsiElement, moduleFileOrDirectory: VirtualFile, resolvedModuleFile: VirtualFile): String? {
   return if (resolvedModuleFile == JSCorePredefinedLibrariesProvider.getReactLibraryFile()) "react" else null
  }
}
