/*
 * Queues an "ideGetCompletionSymbols" request to the TypeScript service, sending the given file,
 * position and project arguments, and returns the reply body as a raw JSON object.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.google.gson.JsonObject
import com.intellij.lang.typescript.compiler.TypeScriptServiceEvaluationSupport
import com.intellij.lang.typescript.compiler.TypeScriptServiceQueueCommand
import com.intellij.lang.typescript.compiler.TypeScriptServiceQueueCommandWithUpdate
import com.intellij.lang.typescript.compiler.TypeScriptServiceResult

internal class TypeScriptGetCompletionSymbolsCommand(
  args: TypeScriptGetCompletionSymbolsRequestArgs,
  private val updateContext: TypeScriptServiceEvaluationSupport.UpdateContextInfo?
) : TypeScriptServiceQueueCommandWithUpdate<TypeScriptGetCompletionSymbolsRequestArgs, JsonObject>("ideGetCompletionSymbols", args) {

  override fun getUpdateContext(): TypeScriptServiceEvaluationSupport.UpdateContextInfo? {
    return updateContext
  }

  override fun processResult(result: TypeScriptServiceResult): JsonObject? {
    // The safe cast gives null instead of throwing when the body is missing or is not a JSON
    // object.
    return result.body as? JsonObject
  }

  override fun getProtocolSupport(): TypeScriptServiceQueueCommand.ProtocolSupport {
    return TypeScriptServiceQueueCommand.UniversalSupport(true)
  }
}
