package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The project's scope for the coroutines that add or update imports; tests wait on it until they are done.
 */
@Service(Service.Level.PROJECT)
class JSImportsCoroutineScope {
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  companion object {
    @JvmStatic
    operator fun get(project: Project): CoroutineScope = project.service<JSImportsCoroutineScope>().scope
  }
}
