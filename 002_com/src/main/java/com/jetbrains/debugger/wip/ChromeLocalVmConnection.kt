package com.jetbrains.debugger.wip

import com.intellij.util.Url
import io.netty.channel.ChannelHandlerContext
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.MessagingLogger
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipVm

class ChromeLocalVmConnection(url: Url?) : WipRemoteVmConnection(url, null) {
    override fun connectDebugger(url: String?, webSocketDebuggerUrl: String, context: ChannelHandlerContext, result: AsyncPromise<Vm?>, debugMessageQueue: MessagingLogger?, isNode: Boolean) {
        // The callback is attached before the connection starts, so it is in place whenever the
        // promise resolves.
        result.then {
            // The resolved value must be a non-null WipVm; the cast throws otherwise.
            val vmBootstrap = WipVmBootstrap(it as WipVm)
            vmBootstrap.init()
        }
        super.connectDebugger(url, webSocketDebuggerUrl, context, result, debugMessageQueue, isNode)
    }
}
