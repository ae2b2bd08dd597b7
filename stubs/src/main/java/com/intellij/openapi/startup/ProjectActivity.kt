// Stand-in for the host: work run in a coroutine once a project is open (extension point postStartupActivity).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
