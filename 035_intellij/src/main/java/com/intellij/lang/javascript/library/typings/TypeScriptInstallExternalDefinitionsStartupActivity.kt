/*
 * Once a project opens, queues the debounced typings install and roots refresh for it in the
 * background.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

class TypeScriptInstallExternalDefinitionsStartupActivity : StartupActivity.Background {
  override fun runActivity(project: Project) {
    TypeScriptExternalDefinitionsService.getInstance(project).scheduleUpdate()
  }
}
