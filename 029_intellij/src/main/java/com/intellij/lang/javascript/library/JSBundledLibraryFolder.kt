package com.intellij.lang.javascript.library

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.RefreshQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Provides access to files inside a bundled folder.
 */
internal class JSBundledLibraryFolder(private val debugName: String, folderSupplier: () -> Path) {
  /**
   * May be 'accessed' frequently, no synchronization needed for lazy initialization.
   */
  private val folderLazy by lazy(LazyThreadSafetyMode.PUBLICATION, folderSupplier)
  private val cacheState = AtomicReference(CacheState())

  /**
   * Should be checked before every VFS access, as the VFS may become garbage after update.
   */
  private val refreshStatus = AtomicReference(RefreshStatus.BEFORE)

  fun registerFileSet(relativePaths: List<String>): FileSet {
    return FileSetImpl(relativePaths)
  }

  fun findFileByRelativePath(relativePath: String): VirtualFile? {
    return findFileByRelativePath(relativePath, cacheState.get())
  }

  private fun findFileByRelativePath(relativePath: String, state: CacheState): VirtualFile? {
    // careful with overhead here: relativePath may be frequently seen in state, or not
    var calculatedNow = false
    // Misses are cached as Optional.empty(), so a path with no file does not hit the VFS again
    // until the cache state is replaced.
    val result = state.files.get(relativePath) ?: run {
      calculatedNow = true
      // this code MAY be executed concurrently
      val found = Optional.ofNullable(doFindFileByRelativePath(relativePath))
      // If another thread stored a value first, putIfAbsent returns that value, so every caller
      // sees the same first result.
      state.files.putIfAbsent(relativePath, found) ?: found
    }
    val file = result.orElse(null)
    // A cached file can go invalid after a VFS update. It is then reported as missing rather than
    // returned.
    if (file != null && !file.isValid) {
      if (!calculatedNow) { // if calculatedNow - VFS is already being refreshed
        scheduleVfsRefresh()
      }
      return null
    }
    return file
  }

  private fun doFindFileByRelativePath(relativePath: String): VirtualFile? {
    val folder = getFolderSafely() ?: return null
    val file = try {
      folder.resolve(relativePath.sanitize())
    }
    catch (e: Exception) {
      logError("Cannot resolve relative path '$relativePath'", e)
      return null
    }
    // Captured before the lookup so the log shows whether a refresh had already finished. Only an
    // AFTER status is logged as an error.
    val beforeVfsAccessRefreshStatus = refreshStatus.get()
    val vf = VirtualFileManager.getInstance().findFileByNioPath(file)
    if (vf == null || !vf.isValid) {
      logFailure(file, relativePath, vf, beforeVfsAccessRefreshStatus)
      scheduleVfsRefresh()
    }
    return vf
  }

  private fun getFolderSafely(): Path? {
    try {
      // nobody cares about safety of the value here
      return folderLazy
    }
    catch (e: Exception) {
      logError("Cannot find bundled folder, the installation is possibly broken", e)
      return null
    }
  }

  private fun String.sanitize(): String {
    // Strips leading and trailing separators so resolve() stays inside the folder, since an
    // absolute argument would replace the folder. Example: "/lib/a.d.ts" becomes "lib/a.d.ts".
    return trim { it == '/' || it == '\\' }
  }

  private fun logFailure(file: Path, relativePath: String, vf: VirtualFile?, refreshStatus: RefreshStatus) {
    if (!Files.exists(file)) {
      logError("Cannot find bundled file by relative path '$relativePath', the installation is possibly broken.")
      return
    }

    val message = "Cannot find '$file' in VFS, file: ${virtualFileStatus(vf)}, refresh: $refreshStatus"
    when (refreshStatus) {
      RefreshStatus.AFTER -> logError(message)
      else -> logWarn(message)
    }
  }

  private fun virtualFileStatus(file: VirtualFile?): String {
    return if (file != null) "not-null, isValid:${file.isValid}" else "null"
  }

  @Service(Service.Level.APP)
  private class JSApplicationScopeProvider(val coroutineScope: CoroutineScope)

  private fun scheduleVfsRefresh() {
    /**
     * The status never returns to BEFORE, so at most one refresh is ever launched per folder
     * instance.
     */
    if (refreshStatus.compareAndSet(RefreshStatus.BEFORE, RefreshStatus.IN_PROGRESS)) {
      service<JSApplicationScopeProvider>().coroutineScope.launch(Dispatchers.Default) {
        val folder = getFolderSafely() ?: return@launch
        val vfsFolder = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(folder)
        if (vfsFolder != null && vfsFolder.isValid) {
          scheduleVfsRefresh(vfsFolder)
        }
        else {
          logError("Failed to refresh '$folder': refreshAndFindFileByNioFile returned ${virtualFileStatus(vfsFolder)}")
          // Set to AFTER even on failure, which stops further refresh attempts. Later lookup
          // failures are then logged as errors.
          refreshStatus.set(RefreshStatus.AFTER)
        }
      }
    }
  }

  private fun scheduleVfsRefresh(vfsFolder: VirtualFile) {
    logInfo("Refreshing recursively '$vfsFolder'")
    // mark the folder dirty recursively, refresh it, and reload libraries once the refresh completes
    val filesToRefresh = VfsUtil.markDirty(/*rec=*/true, /*dirty=*/true, vfsFolder)
    if (filesToRefresh.isEmpty()) {
      logWarn("Nothing to refresh, folder=$vfsFolder")
    }
    // The callback swaps in an empty CacheState so stale entries are dropped. Lookups still
    // holding the old state only write into the discarded maps.
    RefreshQueue.getInstance().refresh(/*async=*/true, /*recursive=*/true, {
      refreshStatus.set(RefreshStatus.AFTER)
      cacheState.set(CacheState())

      val openProjects = ProjectManager.getInstance().getOpenProjects()
      for (p: Project in openProjects) {
        // Every open project rescans its JS libraries, because their roots may point into the
        // refreshed folder.
        rescanDependencies(p)
      }
    }, filesToRefresh)
  }

  private fun rescanDependencies(project: Project) {
    JSLibraryManager.getInstance(project)
      .commitChangesWithReason(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED, "[$debugName] bundled library files refreshed in $folderLazy")
  }

  private fun logError(message: String, e: Throwable? = null) {
    Logger.getInstance(JSBundledLibraryFolder::class.java).error("[$debugName] $message", e)
  }

  private fun logWarn(message: String) {
    Logger.getInstance(JSBundledLibraryFolder::class.java).warn("[$debugName] $message")
  }

  private fun logInfo(message: String) {
    Logger.getInstance(JSBundledLibraryFolder::class.java).info("[$debugName] $message")
  }

  interface FileSet {
    val files: Set<VirtualFile>
  }

  /**
   * There is no equals override, so each registerFileSet call gives a distinct key in fileSets,
   * compared by identity.
   */
  private inner class FileSetImpl(private val relativePaths: List<String>) : FileSet {
    override val files: Set<VirtualFile>
      get() {
        val state = cacheState.get()
        val value = state.fileSets.get(this)
        if (value != null) {
          return value
        }
        // even if multiple threads change the path to the same,
        // this will only lead to repeated calculation of the same path,
        // no partially ready object will ever be added.
        val vfsPaths: MutableSet<VirtualFile> = HashSet<VirtualFile>(relativePaths.size)
        for (path in relativePaths) {
          // Missing or invalid files are left out, so the set may hold fewer files than
          // relativePaths has entries.
          findFileByRelativePath(path, state)?.let {
            vfsPaths.add(it)
          }
        }
        val found = Collections.unmodifiableSet(vfsPaths)
        return state.fileSets.putIfAbsent(this, found) ?: found
      }
  }

  private class CacheState {
    /**
     * Map: relative path -> file.
     * If a certain file is not found, it will still be an entry.
     */
    val files: ConcurrentMap<String, Optional<VirtualFile>> = ConcurrentHashMap()
    val fileSets: ConcurrentMap<FileSet, Set<VirtualFile>> = ConcurrentHashMap()
  }

  private enum class RefreshStatus {
    /**
     * Before refresh.
     */
    BEFORE,

    /**
     * After refresh started and before refresh completed.
     */
    IN_PROGRESS,
    /**
     * After refresh completed, or after it could not be started.
     */
    AFTER
  }
}
