/*
 * Deprecated wrapper for one node_modules directory that delegates library and invalidateRoots to
 * the matching directory held by the new manager.
 */
package com.intellij.javascript.nodejs.library

import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use com.intellij.javascript.nodejs.library.node_modules.NodeModulesLibraryDirectory instead",
            ReplaceWith("com.intellij.javascript.nodejs.library.node_modules.NodeModulesLibraryDirectory"))
@ApiStatus.ScheduledForRemoval
class NodeModulesLibraryDirectory constructor(
  private val directoryManager: NodeModulesDirectoryManager,
  val nodeModulesDir: VirtualFile,
  val libraryName: String,
) {
  /**
   * Searched on every access by comparing nodeModulesDir. If the new manager no longer lists that
   * directory, error throws an IllegalStateException.
   */
  private val newDirectory: com.intellij.javascript.nodejs.library.node_modules.NodeModulesLibraryDirectory
    get() = directoryManager.nodeModulesDirectoryManager.nodeModulesDirectories
              .find { it.nodeModulesDir == nodeModulesDir }?: error("Please do not use deprecated API. Use com.intellij.javascript.nodejs.library.node_modules.NodeModulesLibraryDirectory instead")
  val library: SyntheticLibrary
    get() = newDirectory.library

  /**
   * Each call repeats the lookup, so it can throw as described above.
   */
  fun invalidateRoots() {
    newDirectory.invalidateRoots()
  }
}
