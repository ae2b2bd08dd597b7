/*
 * Project service that logs each message supplier once, keyed by the lambda's class. The
 * concurrent set's atomic `add` lets only the first caller log.
 */
package com.intellij.javascript.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class JSLogOnceService {
  private val logged: MutableSet<Class<*>> = ConcurrentHashMap.newKeySet()

  fun Logger.infoOnce(messageSupplier: () -> String) {
    if (logged.add(messageSupplier::class.java)) {
      info(messageSupplier())
    }
  }
}
