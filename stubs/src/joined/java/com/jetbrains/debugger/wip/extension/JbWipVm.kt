// Stand-in for the host: a WIP virtual machine reached through the browser extension, which navigates through its remote debugger.
package com.jetbrains.debugger.wip.extension

import org.jetbrains.wip.WipVm

open class JbWipVm(val remoteDebugger: RemoteDebugger) : WipVm()
