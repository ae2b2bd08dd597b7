package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

/** A queue command that carries the context of the update it runs after (none when null). */
abstract class TypeScriptServiceQueueCommandWithUpdate<Args : JSLanguageServiceObject, Result>(command: String, args: Args) :
  TypeScriptServiceQueueCommand<Args, Result>(command, args) {
  abstract fun getUpdateContext(): TypeScriptServiceEvaluationSupport.UpdateContextInfo?
}
