/*
 * Runs a computation for a given class under a guard kept per class. A nested attempt for a class
 * whose computation is already in progress returns null and logs a warning instead of recursing.
 */
package com.intellij.javascript.nodejs.library

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.RecursionGuard
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.util.ThrowableComputable
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
@ApiStatus.Experimental
class FileIndexExtensionRecursionGuard {

  private val cache: MutableMap<Class<*>, RecursionGuard<Class<*>>> = ConcurrentHashMap()

  fun <T> computeFileIndexExtensionPreventingRecursion(clazz: Class<*>, computation: ThrowableComputable<T, *>): T? {
    // Guards are created lazily, one per class, and kept in the concurrent map for the life of
    // this project service.
    val recursionGuard = cache.computeIfAbsent(clazz) { RecursionManager.createGuard(clazz.name) }
    // Passing false turns off memoization, so every call reruns the computation.
    return recursionGuard
      .computePreventingRecursion(clazz, false, computation)
    ?: run {
      Logger.getInstance(FileIndexExtensionRecursionGuard::class.java)
        .warn(Throwable("Recursion prevented when computing FileIndex extension: ${clazz.name}"))
      null
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileIndexExtensionRecursionGuard = project.service()
  }
}
