// Stand-in for the host: the connection to a virtual machine over the WIP protocol (no real connection here).
package com.jetbrains.debugger.wip

import com.intellij.util.Url
import io.netty.channel.ChannelHandlerContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.wip.WipVm

/** The second argument's type is fixed by no caller (only null is passed). */
open class WipRemoteVmConnection @JvmOverloads constructor(url: Url? = null, options: Any? = null) : RemoteVmConnection<WipVm>() {
  /** Attaches the debugger to the page behind the web socket URL and resolves the result with its machine (not here). */
  open fun connectDebugger(url: String?,
                           webSocketDebuggerUrl: String,
                           context: ChannelHandlerContext,
                           result: AsyncPromise<Vm?>,
                           debugMessageQueue: MessagingLogger?,
                           isNode: Boolean) {
  }
}
