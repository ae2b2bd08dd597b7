/*
 * Receives callbacks from the Flow language server, forwarding only diagnostics to the
 * highlighting cache and ignoring telemetry, messages and log output.
 */
package com.intellij.lang.javascript.flow.lsp

import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

class FlowJSLanguageClient(private val highlightingCache: FlowJSHighlightingCache) : LanguageClient {
  override fun telemetryEvent(obj: Any) {
  }

  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    // The cache stores these diagnostics and then triggers reanalysis of the affected file.
    highlightingCache.publishDiagnostics(diagnostics)
  }

  override fun showMessage(messageParams: MessageParams) {
  }

  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem>? {
    // No future is returned, so message requests from the server get no user answer.
    return null
  }

  override fun logMessage(message: MessageParams) {
  }
}
