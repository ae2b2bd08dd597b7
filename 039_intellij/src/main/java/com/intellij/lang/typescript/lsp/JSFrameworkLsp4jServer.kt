/*
 * Declares an lsp4j language server interface that adds one custom JSON-RPC request,
 * "$/ij/getElementType", whose raw JSON result is returned as a future.
 */
package com.intellij.lang.typescript.lsp

import com.google.gson.JsonElement
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.LspGetElementTypeRequestArgs
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.CompletableFuture

@ApiStatus.Internal
interface JSFrameworkLsp4jServer : LanguageServer {

  @JsonRequest("\$/ij/getElementType")
  fun getElementType(params: LspGetElementTypeRequestArgs): CompletableFuture<JsonElement>

}
