package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The project's scope for the coroutines that add or update imports; tests wait on it until they are done.
 */
@Service(Service.Level.PROJECT)
class JSImportsCoroutineScope : Disposable {
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override fun dispose() {
    scope.cancel()
  }

  companion object {
    @JvmStatic
    operator fun get(project: Project): CoroutineScope = project.service<JSImportsCoroutineScope>().scope
  }
}
