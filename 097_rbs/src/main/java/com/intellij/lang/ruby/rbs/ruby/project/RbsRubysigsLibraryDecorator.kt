/*
 * Adds a location label to project view directory nodes whose grandparent is the rubysigs root, so
 * only directories exactly two levels below that root are labelled. Other nodes, nodes without a
 * project, nodes of disposed projects, and cases where the root is not found in the VFS are left
 * untouched.
 */
package com.intellij.lang.ruby.rbs.ruby.project

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ide.projectView.impl.nodes.PsiDirectoryNode
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.lang.ruby.rbs.RbsBundle
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil

class RbsRubysigsLibraryDecorator : ProjectViewNodeDecorator {
  override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
    val project = node.project
    if (project == null || project.isDisposed) return

    if (node is PsiDirectoryNode) {
      val root = VirtualFileManager.getInstance().findFileByNioPath(RubySdkUtil.getRubysigsRoot()) ?: return
      if (root == node.virtualFile?.parent?.parent) {
        data.locationString = RbsBundle.message("rbs.rubysigs.location")
      }
      return
    }
  }
}
