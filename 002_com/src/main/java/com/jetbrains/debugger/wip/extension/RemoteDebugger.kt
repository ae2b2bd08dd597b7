/*
 * Sends debugger messages to one Client through a JsonRpcServer: the Debugger-domain calls pass
 * tabId as their first argument, sendInspectorCommand forwards any domain, command and params
 * without tabId, and write sends raw bytes as sendCommand for tabId.
 */
package com.jetbrains.debugger.wip.extension

import io.netty.buffer.ByteBuf
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.io.jsonRpc.JsonRpcServer

class RemoteDebugger(val server: JsonRpcServer, val client: Client,  val tabId: Int) {
  fun navigate(url: CharSequence) {
    server.send(client, "Debugger", "navigate", tabId, url)
  }

  fun initialized() {
    server.send(client, "Debugger", "initialized", tabId)
  }

  fun sendInspectorCommand(domain: String, command: String, vararg params: Any) {
    server.send(client, domain, command, *params)
  }

  fun detach() {
    server.send(client, "Debugger", "detach", tabId)
  }

  internal fun write(content: ByteBuf): Boolean {
    return server.sendWithRawPart(client, "Debugger", "sendCommand", content, arrayOf(tabId))
  }
}
