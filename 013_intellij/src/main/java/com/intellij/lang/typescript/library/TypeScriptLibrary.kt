/*
 * Decides which TypeScript libraries a project uses: the cached custom service directory when it
 * holds a lib.d.ts that parses without errors, otherwise the given defaults. The parse check runs
 * through a virtual file gist keyed on the directory, so repeated lookups for the same directory
 * reuse the stored Boolean instead of parsing again.
 */
package com.intellij.lang.typescript.library

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PsiErrorElementUtil
import com.intellij.util.gist.GistManager
import com.intellij.util.gist.VirtualFileGist
import com.intellij.util.io.BooleanDataDescriptor
import java.io.File

// Validates the lib.d.ts inside a custom service directory
val provider: VirtualFileGist.GistCalculator<Boolean> = VirtualFileGist.GistCalculator { project, file ->
    val libFile = file.findChild("lib.d.ts")
    // The result is false when the directory has no lib.d.ts child, so a missing file and a broken
    // file look the same to callers.
    libFile != null && isValidLibraryFile(project, libFile)
}
val gist: VirtualFileGist<Boolean> = GistManager.getInstance().newVirtualFileGist("typescript.library.validation.cache", 0, BooleanDataDescriptor.INSTANCE, provider)

fun isValidLibraryFile(project: Project, file: VirtualFile): Boolean {
    // Looking for error elements reads PSI, so callers must hold read access, and this assertion
    // fails fast when they do not.
    ApplicationManager.getApplication().assertReadAccessAllowed()
    return !PsiErrorElementUtil.hasErrors(project, file)
}

fun getLibraryCandidate(project: Project, defaultLibraries: TypeScriptLibraries): TypeScriptLibraries {
    if (project.isDefault || project.isDisposed) return defaultLibraries

    try {
        // If this computation is already running for the same key on the thread, the guard returns
        // null instead of re-entering, and the run block below handles that null.
        return RecursionManager.doPreventingRecursion("ts.loading.libraries", false, Computable {
                val watcher = TypeScriptServiceDirectoryWatcher.getService(project)
                val path = watcher.cachedCustomServiceDirectory
                if (path == null || path.isBlank() || path == watcher.defaultServicePath) return@Computable defaultLibraries

                val customServicePath = File(path)
                // The checks go from cheap to costly: plain file existence on disk first, then a
                // virtual file lookup, then the gist-backed parse.
                if (customServicePath.exists()) {
                    val libDTs = File(customServicePath, "lib.d.ts")
                    if (!libDTs.exists()) return@Computable defaultLibraries
                    val libDirectory = LocalFileSystem.getInstance().findFileByIoFile(customServicePath)
                    if (libDirectory != null && isValidFile(project, libDirectory)) {
                        return@Computable TypeScriptLibraries(customServicePath, false)
                    }
                }

                defaultLibraries
            }) ?: run {
            Logger.getInstance(TypeScriptLibraryProvider::class.java)
                    .error("Infinite recursion in typescript #getLibraryCandidate")
            defaultLibraries
        }

    } catch (ex: Exception) {
        Logger.getInstance(TypeScriptLibraryProvider::class.java)
                .error("Error while processing typescript external libraries", ex)
    }

    // Reached only after an exception. It returns `defaultLibraries`.
    return defaultLibraries
}

private fun isValidFile(project: Project, libDirectory: VirtualFile) = gist.getFileData(project, libDirectory)
