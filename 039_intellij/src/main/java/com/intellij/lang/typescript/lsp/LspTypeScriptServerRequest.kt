/*
 * Wraps one element-type query to the TypeScript LSP service as a prioritized queue task. Requests
 * are ordered by origin, with UI-thread requests first and then semantic highlighting. Equality
 * depends only on the file, the arguments and the PSI modification count.
 */
package com.intellij.lang.typescript.lsp

import com.google.gson.JsonObject
import com.intellij.lang.typescript.compiler.PrioritySuspendingTaskQueue
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import com.intellij.openapi.vfs.VirtualFile

private class LspTypeScriptServerRequest(
  private val virtualFile: VirtualFile,
  private val args: TypeScriptGetElementTypeRequestArgs,
  private val service: BaseLspTypeScriptService,
  private val isFromDispatchThread: Boolean,
  private val isFromSemanticHighlighting: Boolean,
  private val psiModificationCount: Long,
) : PrioritySuspendingTaskQueue.Task<JsonObject>, Comparable<LspTypeScriptServerRequest> {

  /**
   * Set after getIdeType returns, even when the result is not a JSON object; stays false if the
   * call throws.
   */
  var wasExecuted: Boolean = false

  override suspend fun execute(): JsonObject? {
    // A non-object result and an object without a "response" member both yield null.
    return (service.getIdeType(virtualFile, args) as? JsonObject)?.getAsJsonObject("response").also {
      wasExecuted = true
    }
  }

  override fun compareTo(other: LspTypeScriptServerRequest): Int {
    // run requests from EDT before others
    val fromEDTComparison = -isFromDispatchThread.compareTo(other.isFromDispatchThread)
    if (fromEDTComparison != 0) return fromEDTComparison
    // then run requests from semantic highlighting before others
    return -isFromSemanticHighlighting.compareTo(other.isFromSemanticHighlighting)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as LspTypeScriptServerRequest

    // The origin flags are ignored here, so identical queries from the EDT and from the background
    // compare equal.
    if (virtualFile != other.virtualFile) return false
    if (args != other.args) return false
    if (psiModificationCount != other.psiModificationCount) return false

    return true
  }

  override fun hashCode(): Int {
    var result = virtualFile.hashCode()
    result = 31 * result + args.hashCode()
    result = 31 * result + psiModificationCount.hashCode()
    return result
  }
}
