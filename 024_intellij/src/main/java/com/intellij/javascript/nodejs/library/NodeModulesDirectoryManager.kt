/*
 * Deprecated adapter that keeps the old node_modules API working by forwarding each call to the
 * NodeModulesDirectoryManager in the node_modules package for the same project. Values are
 * converted between the old and new types on the way through. Options are rebuilt, listeners are
 * wrapped, and directories are wrapped in the deprecated NodeModulesLibraryDirectory, which looks
 * up its counterpart again through this manager.
 */
package com.intellij.javascript.nodejs.library

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@Deprecated("Use NodeModulesDirectoryManager instead",
            ReplaceWith("com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager"))
@ApiStatus.ScheduledForRemoval
class NodeModulesDirectoryManager constructor(
  private val project: Project
) {

  /**
   * Looked up anew on each access rather than stored, so this wrapper holds only the project.
   */
  internal val nodeModulesDirectoryManager: com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager
    get() = com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager.getInstance(project)

  @Deprecated(
    "use fast {@link #getNodeModulesDirs} if possible",
    ReplaceWith("this.getNodeModulesDirs")
    )
  fun getNodeModulesDirectories(): List<NodeModulesLibraryDirectory> {
    // Builds a new list on each call. Each wrapper gets this manager so it can later find the
    // matching new directory by its nodeModulesDir.
    return nodeModulesDirectoryManager.nodeModulesDirectories.map {
      NodeModulesLibraryDirectory(this, it.nodeModulesDir, it.libraryName)
    }
  }

  fun getNodeModulesDirs(): List<VirtualFile> = nodeModulesDirectoryManager.nodeModulesDirs

  fun getNodeModulesDirChangeTracker(): ModificationTracker = nodeModulesDirectoryManager.nodeModulesDirChangeTracker

  fun addNodeModulesPackageJsonListener(listener: NodeModulesPackageJsonListener, disposable: Disposable?) {
    // Forwards notifications of the new listener API to the deprecated listener
    nodeModulesDirectoryManager.addNodeModulesPackageJsonListener(
      com.intellij.javascript.nodejs.library.node_modules.NodeModulesPackageJsonListener { listener.packageJsonChanged(it) },
      disposable
    )
  }

  fun addNodeModulesDirs(nodeModulesDirs: List<VirtualFile>, options: Options) {
    // Only isEnabledOutsideOfContentRoots is carried over, copied into the new Options type.
    nodeModulesDirectoryManager.addNodeModulesDirs(
      nodeModulesDirs,
      com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager.Options(options.isEnabledOutsideOfContentRoots)
    )
  }

  class Options(val isEnabledOutsideOfContentRoots: Boolean)

  companion object {
    @JvmStatic
    @Deprecated("Use com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager.getInstance() instead",
                ReplaceWith("com.intellij.javascript.nodejs.library.node_modules.NodeModulesDirectoryManager.getInstance(project)"))
    fun getInstance(project: Project): NodeModulesDirectoryManager = project.service()
  }
}
