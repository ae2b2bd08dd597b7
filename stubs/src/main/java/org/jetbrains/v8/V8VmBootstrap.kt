// Stand-in for the host: the client bootstrap of a connection to a V8 debugger (no channel handlers here).
package org.jetbrains.v8

import io.netty.bootstrap.Bootstrap
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm

fun createV8VmBootstrap(vmResult: AsyncPromise<Vm>, debugEventListener: DebugEventListener, debugLogSuffix: String?): Bootstrap = Bootstrap()
