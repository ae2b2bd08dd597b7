/*
 * Prepares a WipVm for debugging a page: init turns on the page, network, console and worker
 * domains and returns the same object for chaining, and navigate loads a URL only after the header
 * send completes.
 */
package com.jetbrains.debugger.wip

import com.intellij.util.Url
import com.jetbrains.debugger.wip.extension.JbWipVm
import org.jetbrains.builtInWebServer.acquireToken
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.enableConsole
import org.jetbrains.wip.protocol.network.SetExtraHTTPHeaders
import org.jetbrains.wip.protocol.page.Navigate

class WipVmBootstrap(private val vm: WipVm) {
  fun init(): WipVmBootstrap {
    vm.enablePage()
    vm.enableNetwork()
    vm.commandProcessor.enableConsole()
    vm.enableWorkers()
    return this
  }

  fun navigate(url: Url): Promise<*> {
    // Each navigation first sets an x-ijt header to the value from acquireToken, so the page
    // request carries it.
    return vm.commandProcessor.send(SetExtraHTTPHeaders(mapOf<String, String>(Pair("x-ijt", acquireToken()))))
      .thenAsync {
        @Suppress("UNCHECKED_CAST")
        (if (vm is JbWipVm) {
          vm.remoteDebugger.navigate(url.toExternalForm())
          Promises.resolvedPromise<Any?>(null)
        } else vm.commandProcessor.send(Navigate(url.toExternalForm()))) as Promise<Any?>
      }
  }
}
