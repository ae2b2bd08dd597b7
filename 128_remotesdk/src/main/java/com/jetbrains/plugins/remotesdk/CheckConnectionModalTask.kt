package com.jetbrains.plugins.remotesdk

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.ssh.ConnectionBuilder

/**
 * Checks a connection under a modal progress; the failure is kept and rethrown by
 * checkConnectionResult() once the dialog has closed.
 */
internal class CheckConnectionModalTask(project: Project?, private val connectionBuilder: ConnectionBuilder)
  : Task.Modal(project, "Connecting to ${connectionBuilder.host}", true) {
  private var failure: Exception? = null

  override fun run(indicator: ProgressIndicator) {
    try {
      connectionBuilder.checkConnectionInBackground()
    }
    catch (e: Exception) {
      failure = e
    }
  }

  fun checkConnectionResult() {
    failure?.let { throw it }
  }
}
