/*
 * Replaces a project's Node.js interpreter setting with a reference to 'node' from PATH and can
 * tell the user about it. The notification offers an OK action and a configure-interpreter action,
 * and each action expires the notification. The notification group is looked up by name each time,
 * and a missing group raises an AssertionError.
 */
@file:JvmName("NodeJsInterpreterManagerStartupActivityKt")

package com.intellij.javascript.nodejs.interpreter

import com.intellij.CommonBundle
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType
import com.intellij.javascript.nodejs.settings.NodeSettingsConfigurable
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo

/**
 * Sets the reference first, so the interpreter changes whether or not a notification follows.
 */
internal suspend fun updateProjectInterpreterRef(project: Project, showNotification: Boolean) {
  (project as ComponentManagerEx).getServiceAsync(NodeJsInterpreterManager::class.java).interpreterRef = NodeJsLocalInterpreterType.createNodeFromPathRef()
  if (!showNotification) return
  getNotificationGroup()
    .createNotification(
      JavaScriptBundle.message("node.js.invalid.node", if (SystemInfo.isWindows) "%Path%" else "\$PATH"),
      NotificationType.INFORMATION)
    .apply {
      addAction(DumbAwareAction.create(CommonBundle.message("button.ok")) { expire() })
      // The expire callback dismisses the notification after the configure action runs.
      addAction(NodeSettingsConfigurable.createConfigureInterpreterAction(project) { expire() })
    }
    .notify(project)
}

private fun getNotificationGroup(): NotificationGroup {
  return (NotificationGroupManager.getInstance().getNotificationGroup("Node.js interpreter")
          ?: throw AssertionError("Cannot find notificationGroup 'Node.js interpreter'"))
}
