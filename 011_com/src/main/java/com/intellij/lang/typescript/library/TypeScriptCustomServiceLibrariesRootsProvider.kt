/*
 * Adds the lib files of a custom TypeScript service directory to the project as one synthetic
 * library and asks for that directory to be watched. Both entry points resolve the directory
 * through the same private helper. The helper yields null when no custom directory is cached, when
 * it equals the default service path, or when it is missing on disk, and in each of those cases
 * nothing is contributed.
 */
package com.intellij.lang.typescript.library

import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Adds `lib.d.ts`, `lib.dom.d.ts`, etc. from custom typescript if it exists
 */
internal class TypeScriptCustomServiceLibrariesRootsProvider : AdditionalLibraryRootsProvider() {
  override fun getAdditionalProjectLibraries(project: Project): Collection<SyntheticLibrary> {
    // Both the directory lookup and the file collection run in read actions. The always-true
    // condition keeps every file found.
    val file = ReadAction.compute<File?, RuntimeException> { getNonDefaultServiceDirectoryFile(project) } ?: return emptyList()

    val libFiles: List<VirtualFile> = ReadAction.compute<List<VirtualFile>, RuntimeException> {
      JSCorePredefinedLibrariesProvider.getLibFilesByIO(file, Conditions.alwaysTrue(), true)
    }
    // The collected lib files become the library's source roots. Binary roots, excluded roots and
    // the exclude condition are all left empty.
    val library = SyntheticLibrary.newImmutableLibrary(
      "TypeScriptLibraries", libFiles, emptyList(),
      emptySet(), null
    )
    return listOf(library)
  }

  override fun getRootsToWatch(project: Project): Collection<VirtualFile> {
    val ioFile = getNonDefaultServiceDirectoryFile(project)
    if (ioFile == null) {
      return emptyList()
    }
    // A directory that exists on disk but is not found in the local file system yields no watch
    // root.
    val file = LocalFileSystem.getInstance().findFileByIoFile(ioFile) ?: return emptyList()
    return listOf(file)
  }

  private fun getNonDefaultServiceDirectoryFile(project: Project): File? {
    val watcher = TypeScriptServiceDirectoryWatcher.getService(project)
    val directory = watcher.cachedCustomServiceDirectory ?: return null

    if (directory == watcher.defaultServicePath) return null
    val file = File(directory)
    if (!file.exists()) return null
    return file
  }
}
