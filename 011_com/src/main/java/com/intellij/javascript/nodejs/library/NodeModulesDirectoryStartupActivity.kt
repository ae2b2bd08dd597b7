/*
 * When node_modules handling goes through the workspace model, this startup activity brings two
 * groups of project-model entities in line with NodeModulesDirectoryManager. It first handles
 * exclusion entities for node_modules directories that do not serve application source code, then
 * library entities for libraries with mappings. Each group is built in a detached
 * MutableEntityStorage and snapshotted. The snapshot is then swapped in under a write action by
 * replaceBySource on the group's own entity source, so the two groups never overwrite each other.
 */
package com.intellij.javascript.nodejs.library

import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.NodeModulesDirectoryExcludeEntity
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.NodeModulesDirectoryLibraryEntity
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.NodeModulesEntityUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.getInstance
import com.intellij.workspaceModel.ide.impl.toVirtualFileUrl
import com.intellij.workspaceModel.ide.impl.virtualFile
import com.intellij.workspaceModel.storage.MutableEntityStorage
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager

class NodeModulesDirectoryStartupActivity : StartupActivity.Background {

  override fun runActivity(project: Project) {
    // Returns before touching any entity when the workspace model is not in use, so existing
    // entities stay as they are.
    if (!NodeModulesDirectoryManager.shouldUseWorkspaceModel()) return
    updateExcludeEntities(project)
    updateLibraryEntities(project)
  }

  private fun updateExcludeEntities(project: Project) {
    val workspaceModel = WorkspaceModel.getInstance(project)
    val excludedNodeModulesDirs = getExcludedNodeModulesDirs(workspaceModel)
    val nodeModulesDirectoryManager = NodeModulesDirectoryManager.getInstance(project)
    val nodeModulesDirs: List<VirtualFile> = nodeModulesDirectoryManager.getNodeModulesDirs()
    // Directories the manager marks as used for application source code are kept out of the
    // exclusion list.
    val filesToExclude = nodeModulesDirs.filter {
      !nodeModulesDirectoryManager.isForApplicationSourceCode(it)
    }
    // Skips the write action when the stored exclusions already match the wanted ones.
    if (!excludedNodeModulesDirs.areTheSame(filesToExclude)) {
      updateExcludedNodeModules(project, workspaceModel, filesToExclude)
    }
  }

  /**
   * Compares sizes and distinct members, so order is ignored: [a, b] matches [b, a], while [a, a]
   * against [a] differs by size.
   */
  private fun List<VirtualFile>.areTheSame(list: List<VirtualFile>) =
    size == list.size && (toSet() == list.toSet())

  /**
   * Reads exclusion entities by their source from the current storage, dropping any whose URL no
   * longer resolves to a file; gives an empty list when none exist.
   */
  private fun getExcludedNodeModulesDirs(workspaceModel: WorkspaceModel): List<VirtualFile> {
    return workspaceModel.entityStorage
      .current
      .entitiesBySource { it == NodeModulesDirectoryExcludeEntity.ExcludeEntitySource }
      .get(NodeModulesDirectoryExcludeEntity.ExcludeEntitySource)
      ?.get(NodeModulesDirectoryExcludeEntity::class.java)
      ?.map { it as NodeModulesDirectoryExcludeEntity }
      ?.mapNotNull { it.excludedPath.virtualFile }
    ?: emptyList()
  }

  private fun updateExcludedNodeModules(project: Project, workspaceModel: WorkspaceModel, nodeModulesDirs: List<VirtualFile>) {
    val mutableEntityStorage = MutableEntityStorage.create()
    val virtualFileManager = VirtualFileUrlManager.getInstance(project)
    for (nodeModulesDir in nodeModulesDirs) {
      mutableEntityStorage.addEntity(NodeModulesDirectoryExcludeEntity(nodeModulesDir.toVirtualFileUrl(virtualFileManager),
                                                                       NodeModulesDirectoryExcludeEntity.ExcludeEntitySource))
    }
    val entities = mutableEntityStorage.toSnapshot()
    NodeModulesEntityUtil.invokeUnderWriteAction(project) {
      workspaceModel.updateProjectModel("Update excluded node modules") {
        // Drops every entity with the exclusion source and adds those from the snapshot, so
        // directories no longer wanted disappear.
        it.replaceBySource({ it == NodeModulesDirectoryExcludeEntity.ExcludeEntitySource}, entities)
      }
    }
  }

  private fun updateLibraryEntities(project: Project) {
    val entityStorageBuilder = MutableEntityStorage.create()
    val nodeModulesDirectoryManager = NodeModulesDirectoryManager.getInstance(project)
    val syntheticLibraries = nodeModulesDirectoryManager.buildNodeModulesDirectories()
    val virtualFileUrlManager = VirtualFileUrlManager.getInstance(project)

    for (library in syntheticLibraries) {
      // Libraries without mappings get no entity, and the replace below then removes any entity
      // they had under this source.
      if (nodeModulesDirectoryManager.isLibraryWithMappings(library)) {
        val nodeModulesDir = library.nodeModulesDir.toVirtualFileUrl(virtualFileUrlManager)
        val roots = library.library.sourceRoots.map { it.toVirtualFileUrl(virtualFileUrlManager) }
        val exclude = library.library.excludedRoots.map { it.toVirtualFileUrl(virtualFileUrlManager) }
        entityStorageBuilder.addEntity(NodeModulesDirectoryLibraryEntity(nodeModulesDir, roots, exclude, NodeModulesDirectoryLibraryEntity.LibraryEntitySource))
      }
    }
    val entitiesToAdd = entityStorageBuilder.toSnapshot()
    // Unlike the exclusion update, this replace runs on every start with no comparison against
    // stored entities.
    NodeModulesEntityUtil.invokeUnderWriteAction(project) {
      WorkspaceModel.getInstance(project).updateProjectModel("Node: update library entities") {
        it.replaceBySource({ it == NodeModulesDirectoryLibraryEntity.LibraryEntitySource }, entitiesToAdd)
        }
      }
    }
}
