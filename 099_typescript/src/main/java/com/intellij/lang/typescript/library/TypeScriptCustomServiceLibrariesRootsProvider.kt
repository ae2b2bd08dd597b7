/*
 * Offers a non-default TypeScript service directory to the platform as an extra project library
 * and as a root to watch. Both overrides go through getNonDefaultServiceDirectoryFile and return
 * empty lists when it yields null, so nothing is added while the directory is unset, equals the
 * default path, or is missing on disk.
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
 * Provides libraries from the directory specified in [TypeScriptServiceDirectoryWatcher].
 *
 * @see [TypeScriptServiceDirectoryWatcher]
 */
class TypeScriptCustomServiceLibrariesRootsProvider : AdditionalLibraryRootsProvider() {
  override fun getAdditionalProjectLibraries(project: Project): Collection<SyntheticLibrary> {
    val nonDefaultServiceDirectoryFile = getNonDefaultServiceDirectoryFile(project)
                                         ?: return emptyList()

    // Library files are collected inside a read action; the always-true condition accepts every
    // file the lookup finds.
    val libFiles = ReadAction.compute<List<VirtualFile>, Nothing> {
      JSCorePredefinedLibrariesProvider.getLibFilesByIO(
        nonDefaultServiceDirectoryFile,
        Conditions.alwaysTrue(),
        true
      )
    }

    return listOf(SyntheticLibrary.newImmutableLibrary("TypeScriptLibraries", libFiles, emptyList(), emptySet(), null))
  }

  override fun getRootsToWatch(project: Project): Collection<VirtualFile> {
    val nonDefaultServiceDirectoryFile = getNonDefaultServiceDirectoryFile(project)
                                         ?: return emptyList()
    // The directory can exist on disk yet not be found by the local file system, and in that case
    // nothing is watched.
    val serviceDirVF: VirtualFile = LocalFileSystem.getInstance().findFileByIoFile(nonDefaultServiceDirectoryFile)
                                    ?: return emptyList()
    return listOf(serviceDirVF)
  }

  private fun getNonDefaultServiceDirectoryFile(project: Project): File? {
    val watcher = TypeScriptServiceDirectoryWatcher.getService(project)
    val cachedCustomServiceDirectory = watcher.cachedCustomServiceDirectory ?: return null
    // This is a plain string comparison, so the default directory written in a different form is
    // treated as non-default.
    if (cachedCustomServiceDirectory == watcher.defaultServicePath) return null

    val nonDefaultServiceDirectoryFile = File(cachedCustomServiceDirectory)
    if (!nonDefaultServiceDirectoryFile.exists()) return null

    return nonDefaultServiceDirectoryFile
  }
}
