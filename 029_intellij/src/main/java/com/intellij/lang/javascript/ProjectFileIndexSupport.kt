package com.intellij.lang.javascript

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

/**
 * The project file index questions that the JavaScript support asks.
 */
interface ProjectFileIndexSupport {
  fun isInContent(fileOrDir: VirtualFile): Boolean

  fun isInSource(fileOrDir: VirtualFile): Boolean

  fun isInLibrary(fileOrDir: VirtualFile): Boolean

  fun isInLibrarySource(fileOrDir: VirtualFile): Boolean

  fun isInLibraryClasses(fileOrDir: VirtualFile): Boolean

  fun isInSourceContent(fileOrDir: VirtualFile): Boolean

  fun getSourceRootForFile(file: VirtualFile): VirtualFile?

  fun getContentRootForFile(file: VirtualFile): VirtualFile?

  fun getContentRootForFile(file: VirtualFile, honorExclusion: Boolean): VirtualFile?

  /**
   * The name of the library holding the file, or, where no library names it, the file itself and
   * whether it lay in a library.
   */
  fun findLibraryName(file: VirtualFile): LibraryNameResult

  /**
   * The element that the class's library sources hold for it, found through one of the two handlers.
   */
  fun findNavigatableElementForLibraryClass(
    jsClass: JSQualifiedNamedElement,
    pathHandler: (VirtualFile) -> PsiElement?,
    fallbackPathHandler: (VirtualFile) -> PsiElement?
  ): PsiElement?

  data class LibraryNameResult(val libraryName: String?, val file: VirtualFile?, val isFromLibrary: Boolean)
}
