package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Sends [command] to [service] and suspends until its answer comes; null when the service has no process or gives no
 * answer.
 */
suspend fun sendCommandAsync(service: JSLanguageServiceBase, command: JSLanguageServiceSimpleCommand): JSLanguageServiceAnswer? {
  val future = service.sendCommand(command, JSLanguageServiceCommandProcessor { _, answer -> answer }) ?: return null
  return runInterruptible(Dispatchers.IO) { future.get() }
}
