/*
 * Answers JS core library queries by forwarding them to static methods of
 * JSCorePredefinedLibrariesProvider. It adds two things of its own: a null guard on core-file
 * checks, and a Node.js membership test that looks up a library model through the project's
 * JSLibraryManager.
 */
package com.intellij.lang.javascript.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary
import java.io.File
import java.util.function.Predicate

class BackendJSCorePredefinedLibrariesProviderSupport : JSCorePredefinedLibrariesProviderSupport {
  override val reactPredefinedLibraryFiles: Set<VirtualFile>
    get() = JSCorePredefinedLibrariesProvider.getJSXPredefinedLibraryFiles()

  override val reactLibraryFile: VirtualFile
    get() = JSCorePredefinedLibrariesProvider.getReactLibraryFile()

  override fun getLibFilesByIO(libFolder: File, includeCondition: Predicate<in String>, includeInvalid: Boolean): List<VirtualFile> {
    // The Java Predicate is wrapped in a Kotlin lambda to fit the provider's function-typed
    // parameter.
    return JSCorePredefinedLibrariesProvider.getLibFilesByIO(libFolder, { includeCondition.test(it) }, includeInvalid)
  }

  override fun isLibraryElement(element: PsiElement?): Boolean {
    return JSCorePredefinedLibrariesProvider.isLibraryElement(element)
  }

  override fun isCoreLibraryFile(libFile: VirtualFile?): Boolean {
    // A null file yields false without reaching the provider.
    return libFile != null && JSCorePredefinedLibrariesProvider.isCoreLibraryFile(libFile)
  }

  override fun isECMAScriptLibraryFileName(fileName: String): Boolean {
    return JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)
  }

  override fun getAllJSPredefinedLibraryFiles(): Set<VirtualFile> {
    return JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles()
  }

  override fun isNodeLibraryFile(project: Project, libFile: VirtualFile): Boolean {
    val model = JSLibraryManager.getInstance(project)
      .getLibraryByName("Node.js Core")
    // Only a model backed by a synthetic library exposes roots. Any other model, or no model under
    // that name, yields false.
    if (model is ScriptingLibraryModelBackedBySyntheticLibrary) {
      val syntheticLibrary = model.getSyntheticLibrary()
      // A file nested at any depth below any root counts.
      return syntheticLibrary != null && VfsUtilCore.isUnder(libFile, syntheticLibrary.allRoots.toSet())
    }
    else return false
  }
}
