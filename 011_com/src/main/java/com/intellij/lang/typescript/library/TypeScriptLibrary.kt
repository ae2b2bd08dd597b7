/*
 * Picks the TypeScript libraries for a project. It returns the caller's defaults unless the cached
 * custom service directory differs from the default and holds a usable lib.d.ts. Recursive entry
 * is blocked by a recursion guard, and failures are logged rather than propagated.
 */
package com.intellij.lang.typescript.library

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File

internal fun getLibraryCandidate(project: Project, defaultLibraries: TypeScriptLibraries): TypeScriptLibraries {
  // Default and disposed projects never reach the directory watcher service.
  if (project.isDefault || project.isDisposed) {
    return defaultLibraries
  }
  try {
    // A nested call under the same key makes this return null, which the run block below reports
    // and turns into the defaults.
    return RecursionManager.doPreventingRecursion<TypeScriptLibraries?>("ts.loading.libraries", false) {
      val watcher = TypeScriptServiceDirectoryWatcher.getService(project)
      val servicePath = watcher.cachedCustomServiceDirectory
      when {
        servicePath.isNullOrBlank() || servicePath == watcher.getDefaultServicePath() -> return@doPreventingRecursion defaultLibraries
        else -> {
          var libDirectory: VirtualFile? = null
          // In unit test mode the path is first tried as a virtual file URL, and a valid hit
          // yields libraries built from that virtual directory with no IO file.
          if (ApplicationManager.getApplication().isUnitTestMode) {
            libDirectory = VirtualFileManager.getInstance().findFileByUrl(servicePath)
            if (libDirectory != null && libDirectory.isValid) {
              return@doPreventingRecursion TypeScriptLibraries(null, libDirectory, false)
            }
          }
          val file = File(servicePath)
          // lib.d.ts must sit directly in the directory; for example, a directory holding only
          // lib.dom.d.ts falls back to the defaults.
          if (!file.exists() || !File(file, "lib.d.ts").exists()) {
            return@doPreventingRecursion defaultLibraries
          }
          libDirectory = LocalFileSystem.getInstance().findFileByIoFile(file)
          return@doPreventingRecursion when {
            // The virtual file only confirms that the directory is valid, and the returned
            // libraries are built from the IO file.
            libDirectory != null && libDirectory.isValid -> TypeScriptLibraries(file, null, false)
            else -> defaultLibraries
          }
        }
      }
    } ?: run {
      Logger.getInstance(TypeScriptLibraryProvider::class.java).error("Infinite recursion in typescript #getLibraryCandidate")
      return defaultLibraries
    }
  }
  catch (ex: Exception) {
    // Control flow exceptions are rethrown unlogged. Other errors are logged and replaced by a
    // no-argument TypeScriptLibraries, not by defaultLibraries.
    if (ex is ControlFlowException) throw ex
    Logger.getInstance(TypeScriptLibraryProvider::class.java).error(
      "Error while processing typescript external libraries", ex)
    return TypeScriptLibraries()
  }
}
