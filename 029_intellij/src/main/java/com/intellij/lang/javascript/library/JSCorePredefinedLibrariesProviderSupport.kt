package com.intellij.lang.javascript.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.io.File
import java.util.function.Predicate

/**
 * Access to the predefined JavaScript core libraries (the bundled lib.*.d.ts files, the React
 * definitions and the Node.js core library).
 */
interface JSCorePredefinedLibrariesProviderSupport {
  val reactPredefinedLibraryFiles: Set<VirtualFile>

  val reactLibraryFile: VirtualFile

  fun getLibFilesByIO(libFolder: File, includeCondition: Predicate<in String>, includeInvalid: Boolean): List<VirtualFile>

  fun isLibraryElement(element: PsiElement?): Boolean

  fun isCoreLibraryFile(libFile: VirtualFile?): Boolean

  fun isECMAScriptLibraryFileName(fileName: String): Boolean

  fun getAllJSPredefinedLibraryFiles(): Set<VirtualFile>

  fun isNodeLibraryFile(project: Project, libFile: VirtualFile): Boolean
}
