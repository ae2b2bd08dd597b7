/*
 * Shows an info banner above RBS files that lie under a root of a rubysigs library entity in the
 * workspace model. The first entity with a matching root decides the text. The banner names the
 * rbs and Ruby versions when both are known and falls back to a plain message otherwise. As
 * DumbAware, the provider is also consulted while indexing is running.
 */
package com.intellij.lang.ruby.rbs.ruby.project

import com.intellij.lang.ruby.rbs.ruby.workspace.storage.RbsRubysigsLibraryEntity
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.lang.ruby.rbs.RbsBundle
import com.intellij.lang.ruby.rbs.RbsFileType
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent

class RbsRubysigsLibraryEditorNotificationsProvider : EditorNotificationProvider, DumbAware {
  override fun collectNotificationData(project: Project,
                                       file: VirtualFile
  ): Function<in FileEditor, out JComponent?>? {
    if (!FileTypeRegistry.getInstance().isFileOfType(file, RbsFileType.INSTANCE)) return null

    val fileUrl = file.url
    // Roots with a null URL are skipped, and isEqualOrAncestor matches both the root itself and
    // any file inside it.
    val entities = WorkspaceModel.getInstance(project).currentSnapshot
                     .entities(RbsRubysigsLibraryEntity::class.java)
                     .firstOrNull { e -> e.roots.mapNotNull { it.url }.any { VfsUtilCore.isEqualOrAncestor(it, fileUrl) } }
                   ?: return null
    val usedRbsVersion = entities.usedRbsVersion
    val usedRubyVersion = entities.usedRubyVersion
    val message = when {
      // Both versions must be present for the detailed message; a single null is enough to fall
      // back to the generic banner.
      usedRbsVersion == null || usedRubyVersion == null ->
        RbsBundle.message("rbs.rubysigs.banner")
      else ->
        RbsBundle.message("rbs.rubysigs.banner.with.versions", usedRbsVersion, usedRubyVersion)
    }
    // The message is computed once here, and the returned function only wraps it in a panel for
    // each editor.
    return Function { editor -> EditorNotificationPanel(editor, EditorNotificationPanel.Status.Info).text(message) }
  }
}
