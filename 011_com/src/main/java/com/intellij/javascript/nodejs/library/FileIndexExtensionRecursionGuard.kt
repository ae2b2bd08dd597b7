/*
 * Runs a computation under a recursion guard created per class, so a nested call for a class
 * already being computed yields null and logs a warning instead of recursing.
 */
package com.intellij.javascript.nodejs.library

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.RecursionGuard
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class FileIndexExtensionRecursionGuard {
  /**
   * Guards are made lazily, one per class, and shared across threads.
   */
  private val cache: MutableMap<Class<*>, RecursionGuard<Class<*>>> = ConcurrentHashMap()

  fun <T> computeFileIndexExtensionPreventingRecursion(clazz: Class<*>, computation: ThrowableComputable<T, *>): T? {
    val recursionGuard = cache.computeIfAbsent(clazz) { RecursionManager.createGuard(clazz.name) }
    val result = recursionGuard.computePreventingRecursion(clazz, false, computation)
    if (result == null) {
      // The Throwable gives the log entry a stack trace.
      Logger.getInstance(FileIndexExtensionRecursionGuard::class.java).warn(Throwable("Recursion prevented when computing FileIndex extension: " + clazz.name))
    }
    return result
  }
}
