package com.intellij.lang.javascript.frameworks.jsx

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The application's scope for the coroutines that finish a paste after the text is inserted (the JSX attribute renaming).
 */
@Service(Service.Level.APP)
class JSCopyCoroutineScope {
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  companion object {
    @JvmStatic
    fun get(): CoroutineScope = service<JSCopyCoroutineScope>().scope
  }
}
