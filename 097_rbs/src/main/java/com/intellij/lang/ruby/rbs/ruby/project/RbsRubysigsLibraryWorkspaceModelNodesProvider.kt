/*
 * Builds the External Libraries node shown in the project view for each rubysigs library entity.
 * createNode passes the platform node the entity's roots that resolve to virtual files, an empty
 * second list, and a presentation. The presentation's title includes the rbs version used when
 * that version is known. getWorkspaceClass tells the platform which entity type this provider
 * handles.
 */
package com.intellij.lang.ruby.rbs.ruby.project

import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNode
import com.intellij.ide.projectView.impl.nodes.ExternalLibrariesWorkspaceModelNodesProvider
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.VirtualFileUrls
import com.intellij.lang.ruby.rbs.RbsBundle
import com.intellij.lang.ruby.rbs.RbsIcons
import javax.swing.Icon

internal class RbsRubysigsLibraryWorkspaceModelNodesProvider : ExternalLibrariesWorkspaceModelNodesProvider<RbsRubysigsLibraryEntity> {
  override fun createNode(entity: RbsRubysigsLibraryEntity,
                          project: Project,
                          settings: ViewSettings?
  ): AbstractTreeNode<*> {
    // Roots whose URL has no virtual file are dropped, so a library whose directories are gone
    // yields a node with no roots.
    val roots = entity.roots.mapNotNull { it.virtualFile }
    val presentation = MyItemPresentation(entity.usedRbsVersion)
    return ExternalLibrariesWorkspaceModelNode(project, roots, emptyList(), presentation, settings)
  }

  override fun getWorkspaceClass(): Class<RbsRubysigsLibraryEntity> {
    return RbsRubysigsLibraryEntity::class.java
  }

  /**
   * Being a data class, two presentations with the same version compare equal.
   */
  private data class MyItemPresentation(private val version: String?) : ItemPresentation {
    override fun getPresentableText(): String {
      return if (version != null) {
       RbsBundle.message("rbs.rubysigs.name.with.version", version)
      } else {
        RbsBundle.message("rbs.rubysigs.name")
      }
    }
    override fun getIcon(unused: Boolean): Icon {
      return RbsIcons.RBS_LIBRARY_ICON
    }
  }

}
