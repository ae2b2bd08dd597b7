// Stand-in for the host: a virtual machine debugged over the WIP protocol (no real connection here).
package org.jetbrains.wip

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.protocol.WipRequest

open class WipVm : Vm {
  open val commandProcessor: WipCommandProcessor = WipCommandProcessor()

  open fun enablePage() {
  }

  open fun enableNetwork() {
  }

  open fun enableWorkers() {
  }
}

/** Sends the protocol's commands to the machine and reads the replies. */
open class WipCommandProcessor {
  /** Sends the command; no machine answers here, so the reply is empty. */
  open fun <T> send(request: WipRequest<T>): Promise<T> = Promises.resolvedPromise()
}

/** Turns on the console messages of the machine (none here). */
fun WipCommandProcessor.enableConsole() {
}
