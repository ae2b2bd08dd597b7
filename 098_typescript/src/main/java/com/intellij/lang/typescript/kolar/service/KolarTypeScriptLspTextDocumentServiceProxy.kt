/*
 * Intercepts code-action and hover requests to a TypeScript language server so that the project's
 * KolarTranspilerService can rewrite the outgoing params and the returned results. Both overrides
 * pass one shared generic helper the request URI, an LSP method name, the wrapped server call and
 * the two transformers. The helper runs the request as a coroutine in the command scope of the
 * attached client and returns it as a CompletableFuture. No request is forwarded until client is
 * set, and until then each one completes with null.
 */
package com.intellij.lang.typescript.kolar.service

import com.intellij.lang.typescript.kolar.KolarServiceScript
import com.intellij.lang.typescript.kolar.KolarSourceScript
import com.intellij.lang.typescript.kolar.KolarTranspilerService
import com.intellij.lang.typescript.lsp.TypeScriptLspClientCommandExecutor
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.LspClient
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

open class KolarTypeScriptLspTextDocumentServiceProxy(
  protected val server: LanguageServer,
  protected val project: Project,
) : Lsp4jTextDocumentServiceWrapper(server.textDocumentService) {
  /**
   * Looked up on first use, not at construction, so creating the proxy does not resolve the
   * project service.
   */
  private val transpilerService: KolarTranspilerService by lazy {
    project.service<KolarTranspilerService>()
  }

  /**
   * Read once per request and possibly from different threads; while it is null, both overrides
   * return null without calling the server.
   */
  @Volatile
  var client: LspClient? = null

  override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>?> =
    sendInReadActionOnCommandQueueWithCommittedDocuments(
      urlToTransform = params.textDocument.uri,
      command = "textDocument/codeAction",
      params = params,
      action = { super.codeAction(it) },
      paramsTransformer = { serviceScript, sourceScript, params ->
        transpilerService.transformCodeActionParams(sourceScript, serviceScript, params)
      },
      resultsTransformer = { serviceScript, sourceScript, results ->
        transpilerService.transformCodeActions(sourceScript, serviceScript, results)
      }
    )

  override fun hover(params: HoverParams): CompletableFuture<Hover?> =
    sendInReadActionOnCommandQueueWithCommittedDocuments(
      urlToTransform = params.textDocument.uri,
      command = "textDocument/hover",
      params = params,
      action = { super.hover(it) },
      paramsTransformer = { serviceScript, sourceScript, params ->
        transpilerService.transformHoverParams(serviceScript, sourceScript, params)
      },
      resultsTransformer = { serviceScript, sourceScript, hover ->
        transpilerService.transformHover(sourceScript, serviceScript, hover).let {
          // After the hover is mapped back to the source script, the source file's info
          // post-processes it; if that step returns null, the hover result is null.
          sourceScript.kolarFileInfo.postProcessHover(it.wrap())?.unwrap()
        }
      }
    )

  private fun <P, R> sendInReadActionOnCommandQueueWithCommittedDocuments(
    urlToTransform: String,
    command: String,
    params: P,
    action: (P) -> CompletableFuture<R?>,
    paramsTransformer: (KolarServiceScript, KolarSourceScript, P) -> P,
    resultsTransformer: (KolarServiceScript, KolarSourceScript, R) -> R?
  ): CompletableFuture<R?> {
    // Copied to a local so that the null check and the coroutine use the same client, even if the
    // field changes concurrently.
    val lspClient = client
    if (lspClient != null) {
      // Callers must not hold read access here; the assertion fires before any coroutine is
      // launched.
      ThreadingAssertions.assertNoReadAccess()
      val future = TypeScriptLspClientCommandExecutor.getTsCommandCoroutineScope(lspClient).async<R?> {
        runOnCommandQueue<P, R>(
          lspClient,
          urlToTransform,
          this@KolarTypeScriptLspTextDocumentServiceProxy,
          paramsTransformer,
          params,
          command,
          action,
          resultsTransformer,
        )
      }.asCompletableFuture()
      return future
    }
    // With no client attached, the server is never asked and the caller gets a future that is
    // already completed with null.
    return CompletableFuture.completedFuture<R?>(null)
  }
}
