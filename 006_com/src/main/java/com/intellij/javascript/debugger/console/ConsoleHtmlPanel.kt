package com.intellij.javascript.debugger.console

import com.intellij.openapi.Disposable
import java.awt.event.KeyListener

/**
 * The JavaScript console's page: loads it, runs scripts and calls of its `WebConsole` in it, queues work until the page
 * reports ready, and hands it the [JSBridge] it calls back through.
 */
interface ConsoleHtmlPanel : Disposable {
  fun load(mainUrl: String)

  fun executeScript(s: String): Any?

  fun onInit(function: () -> Unit)

  fun runWhenPageReady(runnable: () -> Unit)

  fun addKeyListener(keyListener: KeyListener)

  /** Runs the batch of (method, arguments) requests in the page at once. */
  fun runRequestsBatch(batch: List<Pair<String, Array<Any?>>>)

  fun callJS(method: String, vararg args: Any?)

  /** Calls the page's method and hands its result, as a string, to the callback. */
  fun callJS(method: String, args: Array<out Any>, callback: (String) -> Unit)

  fun setBridge(jsBridge: JSBridge)
}
