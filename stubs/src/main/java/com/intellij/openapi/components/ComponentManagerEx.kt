// Stand-in for the host: a component manager whose services can be awaited from coroutines.
package com.intellij.openapi.components

interface ComponentManagerEx : ComponentManager {
  /** Services are created on demand here, so the service is handed back at once. */
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T = getService(keyClass)
}
