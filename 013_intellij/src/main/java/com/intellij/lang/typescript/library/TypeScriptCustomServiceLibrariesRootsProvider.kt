/*
 * Adds the lib files from a user-chosen TypeScript service directory to each project as one
 * synthetic library, and asks the IDE to watch that directory. Both entry points share the same
 * lookup, so if no custom directory is cached, if it equals the default path, or if it no longer
 * exists on disk, neither a library nor a watch root is returned.
 */
package com.intellij.lang.typescript.library

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class TypeScriptCustomServiceLibrariesRootsProvider : AdditionalLibraryRootsProvider() {

    override fun getAdditionalProjectLibraries(project: Project): Collection<SyntheticLibrary> {
        val customServiceDirectoryFile = getNonDefaultServiceDirectoryFile(project) ?: return emptyList()
        val libFiles = TypeScriptUtil.getLibFiles(customServiceDirectoryFile, Conditions.alwaysTrue(), true)
        return listOf(SyntheticLibrary.newImmutableLibrary(libFiles, emptySet(), null))
    }

    override fun getRootsToWatch(project: Project): Collection<VirtualFile> {
        val serviceDirectoryFile = getNonDefaultServiceDirectoryFile(project)
                ?: return emptyList()

        // The directory must also be found by the local virtual file system; if it is not found
        // there, nothing is watched.
        val serviceDirectoryFileVirtual = LocalFileSystem.getInstance().findFileByIoFile(serviceDirectoryFile)
                ?: return emptyList()
        return listOf(serviceDirectoryFileVirtual)
    }

    private fun getNonDefaultServiceDirectoryFile(project: Project): File? {
        val watcher = TypeScriptServiceDirectoryWatcher.getService(project)
        val path = watcher.cachedCustomServiceDirectory ?: return null
        if (path == watcher.defaultServicePath) return null

        val customServicePath = File(path)
        if (customServicePath.exists()) {
            return customServicePath
        }
        return null
    }
}
