/*
 * Checks the order of protocol commands that WipVmBootstrap.navigate issues, giving the VM a
 * command processor that records requests instead of sending them. With a plain WipVm both
 * commands go to that processor. With a JbWipVm built on a RemoteDebugger, only the header command
 * does, and opening the page becomes a JSON-RPC call that RecordingServer captures.
 */
package com.jetbrains.debugger.wip

import com.intellij.util.Urls
import com.jetbrains.debugger.wip.extension.JbWipVm
import com.jetbrains.debugger.wip.extension.RemoteDebugger
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.JsonRpcServer
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.WipRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

/** Debugging a page: navigation first sets the token header, then opens the page, directly or through the browser extension. */
class ToolsWipVmBootstrapTest {
  /**
   * Requests are kept in send order, and each one resolves at once with no value, so the promise
   * chain inside navigate carries on without a browser.
   */
  private class RecordingProcessor : WipCommandProcessor() {
    val sent = mutableListOf<WipRequest<*>>()
    override fun <T> send(request: WipRequest<T>): Promise<T> {
      sent.add(request)
      return Promises.resolvedPromise()
    }
  }

  private class RecordingServer : JsonRpcServer() {
    val calls = mutableListOf<List<Any?>>()
    override fun send(client: Client, domain: String, command: String, vararg arguments: Any?) {
      // Flattens one call into domain, command, then the arguments, so the second test can compare
      // all calls in one assertion.
      calls.add(listOf(domain, command) + arguments)
    }
  }

  private val url = Urls.newUrl("http", "localhost:63342", "/app/index.html")

  @Test
  fun navigationSendsTheTokenHeaderBeforeThePage() {
    val processor = RecordingProcessor()
    val vm = object : WipVm() {
      override val commandProcessor = processor
    }
    WipVmBootstrap(vm).navigate(url).blockingGet(5, TimeUnit.SECONDS)

    assertEquals(listOf("Network.setExtraHTTPHeaders", "Page.navigate"), processor.sent.map { it.method })
    // Only the header name is checked, not its value.
    assertEquals(setOf("x-ijt"), (processor.sent[0].params["headers"] as Map<*, *>).keys)
    assertEquals(url.toExternalForm(), processor.sent[1].params["url"])
  }

  @Test
  fun throughTheExtensionThePageIsOpenedByTheRemoteDebuggerForItsTab() {
    val processor = RecordingProcessor()
    val server = RecordingServer()
    val vm = object : JbWipVm(RemoteDebugger(server, Client(), 7)) {
      override val commandProcessor = processor
    }
    WipVmBootstrap(vm).navigate(url).blockingGet(5, TimeUnit.SECONDS)

    assertEquals(listOf("Network.setExtraHTTPHeaders"), processor.sent.map { it.method })
    // 7 is the tab id handed to RemoteDebugger; it comes back as the first argument of
    // Debugger.navigate, ahead of the page URL.
    assertEquals(listOf(listOf<Any?>("Debugger", "navigate", 7, url.toExternalForm())), server.calls)
  }
}
