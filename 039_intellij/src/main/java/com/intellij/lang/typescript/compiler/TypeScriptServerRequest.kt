/*
 * Wraps one element-type request to the TypeScript service as a queue task: execute sends the
 * command and returns the response body, compareTo puts dispatch-thread and then
 * semantic-highlighting requests first, and equals/hashCode decide which requests share a cached
 * or forwarded result.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.JsonObject
import com.intellij.lang.javascript.service.JSLanguageServiceBase
import com.intellij.lang.javascript.service.sendCommandAsync
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import com.intellij.openapi.application.ApplicationManager

private class TypeScriptServerRequest(
  private val args: TypeScriptGetElementTypeRequestArgs,
  private val service: TypeScriptService,
  private val isFromDispatchThread: Boolean,
  private val isFromSemanticHighlighting: Boolean,
  private val psiModificationCount: Long,
) : PrioritySuspendingTaskQueue.Task<JsonObject>, Comparable<TypeScriptServerRequest> {
  /**
   * Set only once the command returns, so a request answered from the cache or from an equal task
   * stays false.
   */
  var wasExecuted: Boolean = false
  override suspend fun execute(): JsonObject? {
    val answer = sendCommandAsync(service as JSLanguageServiceBase,
                                  TypeScriptGetElementTypeCommand(args))
    wasExecuted = true
    val element = answer?.element
    if (ApplicationManager.getApplication().isUnitTestMode) {
      assertIsNotNoProjectError(element)
    }
    return element?.getAsJsonObject("body")
  }

  /**
   * Smaller elements will be handled first in [PrioritySuspendingTaskQueue].
   */
  override fun compareTo(other: TypeScriptServerRequest): Int {
    // Negated because false sorts before true: true versus false gives 1, negated to -1, so the
    // dispatch-thread request is polled first.
    val compareTo = -isFromDispatchThread.compareTo(other.isFromDispatchThread)
    if (compareTo != 0) {
      return compareTo
    }
    return -isFromSemanticHighlighting.compareTo(other.isFromSemanticHighlighting)
  }

  /**
   * The priority flags are ignored, so requests with equal args and modification count are the
   * same task.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as TypeScriptServerRequest

    if (args != other.args) return false
    if (psiModificationCount != other.psiModificationCount) return false

    return true
  }

  override fun hashCode(): Int {
    var result = args.hashCode()
    result = 31 * result + psiModificationCount.hashCode()
    return result
  }
}
