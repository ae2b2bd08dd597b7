// Stand-in for the host: runs the actions on save of a project; this host runs none, so none are pending.
package com.intellij.ide.actionsOnSave.impl

import com.intellij.openapi.project.Project

class ActionsOnSaveManager private constructor() {
  /** Returns once the actions on save started so far have finished; none run here. */
  suspend fun awaitPendingActions() {
  }

  companion object {
    private val instance = ActionsOnSaveManager()

    @JvmStatic
    fun getInstance(project: Project): ActionsOnSaveManager = instance
  }
}
