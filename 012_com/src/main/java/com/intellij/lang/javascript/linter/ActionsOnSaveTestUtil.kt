/*
 * Blocks the calling test thread until a project's pending actions-on-save finish, by launching
 * the wait inside a project-level service's coroutine scope and then blocking on that scope.
 */
package com.intellij.lang.javascript.linter

import com.intellij.ide.actionsOnSave.impl.ActionsOnSaveManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ActionsOnSaveTestUtil {
  /**
   * The platform injects the coroutine scope, which gives the wait a project-bound scope to run
   * in.
   */
  @Service(Service.Level.PROJECT)
  private class ActionsOnSaveTestService(val cs: CoroutineScope)

  companion object {
    @JvmStatic
    fun waitForActionsOnSaveToFinish(project: Project) {
      val service: ActionsOnSaveTestService = project.service()
      // The wait is launched in the service scope so that the blocking call below also covers it.
      service.cs.launch {
        ActionsOnSaveManager.getInstance(project).awaitPendingActions()
      }
      // wait for tools to finish
      service.cs.waitCoroutinesBlocking()
    }
  }

}
