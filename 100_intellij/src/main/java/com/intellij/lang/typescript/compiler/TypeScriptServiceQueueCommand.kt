package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

/**
 * A command sent to the TypeScript language service under its protocol name, with its arguments; the service's
 * answer comes back as a [TypeScriptServiceResult] that the command turns into its own result.
 */
abstract class TypeScriptServiceQueueCommand<Args : JSLanguageServiceObject, Result>(val command: String, val args: Args) {
  abstract fun processResult(result: TypeScriptServiceResult): Result?

  abstract fun getProtocolSupport(): ProtocolSupport

  /** Which service protocols can carry the command. */
  interface ProtocolSupport

  /** Carried by every protocol. */
  class UniversalSupport(@Suppress("UNUSED_PARAMETER") flag: Boolean) : ProtocolSupport
}
