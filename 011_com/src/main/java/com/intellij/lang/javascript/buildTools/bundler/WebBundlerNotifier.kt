/*
 * Shows a bundler balloon notification about a file while suppressing repeats, keyed by file path.
 * The definition found by bundler id supplies both the notification group and the title, and
 * clicking a link in the notification opens the file at that path in a text editor.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap

object WebBundlerNotifier {
  private val lastMessages = ConcurrentHashMap<String, String>()

  fun notify(
    project: Project,
    @NlsContexts.NotificationContent message: String,
    type: MessageType,
    path: String,
    bundlerId: String,
    action: AnAction? = null,
  ) {
    // put returns the previous value, so an identical message for the same path is skipped; the
    // new message is recorded before the definition lookup, so it stays recorded even when an
    // unknown bundler id means nothing is shown.
    if (lastMessages.put(path, message) == message) return
    val definition = WebBundlerDefinitionsProvider.getInstance(project).findDefinitionById(bundlerId) ?: return
    NotificationGroupManager.getInstance().getNotificationGroup(definition.id)
      .createNotification(definition.presentation, message, type.toNotificationType())
      .setListener { _, _ ->
        val file = VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path))
                   ?: return@setListener
        // A path that no longer maps to a virtual file makes the click a no-op.
        val descriptor = OpenFileDescriptor(project, file)
        FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
      }.apply { if (action != null) addAction(action) }.notify(project)
  }
}
