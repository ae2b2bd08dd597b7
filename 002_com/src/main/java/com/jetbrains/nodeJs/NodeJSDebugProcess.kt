/*
 * Finds debug ports announced on stderr by child Node processes: onChildAvailable parses each
 * stderr chunk against the known prefixes. When the parsed port differs from the main one, it
 * calls the handler with an address on the main connection's host.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import java.net.InetSocketAddress
import org.jetbrains.debugger.connection.RemoteVmConnection

private val NODE8_PREFIX = "Debugger listening on ws://"

private val CHILD_PROCESS_DEBUGGER_LISTENING_PREFIXES = arrayOf("Debugger listening on port ", "Debugger listening on [::]:", NODE8_PREFIX)

private fun getNewChildProcessDebugPort(stderr: String): Int {
  for (prefix in CHILD_PROCESS_DEBUGGER_LISTENING_PREFIXES) {
    if (stderr.startsWith(prefix)) {
      if (NODE8_PREFIX == prefix) {
        return parseNode8Port(stderr)
      }
      else {
        // For example, Debugger listening on port 5858. followed by a newline trims to 5858; text
        // that does not parse gives -1.
        return StringUtil.parseInt(stderr.substring(prefix.length).trimEnd('\n', '.'), -1)
      }
    }
  }

  return -1
}

internal fun parseNode8Port(line: String): Int {
  val endInd = line.indexOf('/', NODE8_PREFIX.length)

  if (endInd > 0) {
    val idx = line.lastIndexOf(':', endInd - 1)
    if (endInd > 0) {
      return StringUtil.parseInt(line.substring(idx + 1, endInd), -1)
    }
  }

  return -1
}

fun onChildAvailable(processHandler: ProcessHandler, connection: RemoteVmConnection<*>, handler: ((address: InetSocketAddress) -> Unit)) {
  processHandler.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      if (outputType === ProcessOutputTypes.STDERR) {
        val mainAddress = connection.address
        val newDebugPort = getNewChildProcessDebugPort(event.text)
        if (mainAddress != null && newDebugPort != -1 && mainAddress.port != newDebugPort) {
          // Uses the main address's InetAddress when there is one, otherwise its host string,
          // keeping the child on the same host as the main connection.
          val address = if (mainAddress.address != null) InetSocketAddress(mainAddress.address, newDebugPort) else InetSocketAddress(connection.address!!.hostString, newDebugPort)
          handler(address)
        }
      }
    }
  })
}
