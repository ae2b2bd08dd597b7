/*
 * Hosts the JavaScript debugger console page in a JavaFX web view and forwards calls between the
 * IDE and that page. The page signals readiness with an alert whose text is "command:ready"; that
 * runs the init handler and flushes work queued by runWhenPageReady onto the JavaFX thread. Calls
 * into the page are built as script strings with Gson-encoded arguments and run through
 * executeScript, which logs failures and returns null. Disposal drops queued work and detaches the
 * key listener on the JavaFX side.
 */
package com.intellij.javascript.debugger.console.javafx

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.javascript.debugger.console.ConsoleHtmlPanel
import com.intellij.javascript.debugger.console.JSBridge
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.AppUIUtil
import com.intellij.ui.javafx.JavaFxHtmlPanel

import java.awt.event.KeyListener

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.web.WebEngine

import netscape.javascript.JSObject

class JavaFXConsoleHtmlPanel : JavaFxHtmlPanel(), ConsoleHtmlPanel {
  /**
   * Work requested before the page signalled readiness; guarded by its own monitor and emptied by
   * pageInit or dispose.
   */
  private val platformRequests = ArrayList<Runnable>()

  /**
   * Written when the ready alert arrives and read from other threads, hence volatile.
   */
  @Volatile
  var pageLoaded: Boolean = false
  private var initHandler: (() -> Unit)? = null
  // remembered so it can be removed from the panel on dispose
  private var listener: KeyListener? = null

  override fun load(mainUrl: String) {
    runInPlatformWhenAvailable {
      // Appends the renderer flag with the right separator, e.g. "console.html" becomes
      // "console.html?renderer=javafx" and "console.html?a=1" becomes
      // "console.html?a=1&renderer=javafx".
      val url = mainUrl + (if (mainUrl.contains("?")) "&" else "?") + "renderer=javafx"
      webViewGuaranteed.engine.load(url)
    }
  }

  override fun executeScript(s: String): Any? {
    try {
      return webViewGuaranteed.engine.executeScript(s)
    }
    catch (e: Exception) {
      LOG.error("Error on script execution '$s'\n${e.message}", e)
    }
    return null
  }

  override fun registerListeners(engine: WebEngine) {
    // The page reports readiness through an alert; any other alert text is ignored here.
    engine.onAlert = EventHandler { webEvent ->
      if ("command:ready" == webEvent.data) {
        pageInit()
      }
    }
  }

  override fun onInit(function: () -> Unit) {
    initHandler = function
  }

  private fun pageInit() {
    pageLoaded = true
    LOG.info("WebConsole page loaded")
    initHandler?.invoke()
    synchronized(platformRequests) {
      // Queued runnables are posted to the JavaFX thread in the order they were added, after the
      // init handler has run.
      platformRequests.forEach(Platform::runLater)
      platformRequests.clear()
    }
    LOG.info("initialization complete")
  }

  override fun runWhenPageReady(runnable: () -> Unit) {
    synchronized(platformRequests) {
      if (!pageLoaded) {
        platformRequests.add(Runnable(runnable))
        return
      }
    }
    // Off the JavaFX thread the caller must be on the IDE dispatch thread; the runnable is then
    // posted rather than run directly.
    if (!Platform.isFxApplicationThread()) {
      ApplicationManager.getApplication().assertIsDispatchThread()
      Platform.runLater(runnable)
    }
    else {
      runnable.invoke()
    }
  }

  override fun addKeyListener(keyListener: KeyListener) {
    runInPlatformWhenAvailable {
      listener = keyListener
      myPanel?.addKeyListener(keyListener)
    }
  }

  override fun runRequestsBatch(batch: List<Pair<String, Array<Any?>>>) {
    val json = gson.toJson(batch)
    executeScript("window.processRequests($json)")
  }

  override fun callJS(method: String, vararg args: Any?) {
    // Arguments are spread from a JSON array, so callJS("log", 1, "a") runs
    // WebConsole.instance().log(...[1,"a"]).
    val argsJson = if (args.isNotEmpty()) {
      "..." + gson.toJson(args)
    }
    else ""
    executeScript("WebConsole.instance().$method($argsJson);")
  }

  override fun callJS(method: String, args: Array<out Any>, callback: (String) -> Unit) {
    val argsJson = if (args.isNotEmpty()) {
      "..." + gson.toJson(args)
    } else ""
    // A null script result becomes the string "null"; the callback always runs on the IDE dispatch
    // thread.
    val res = executeScript("WebConsole.instance().$method($argsJson);").toString()
    AppUIUtil.invokeOnEdt { callback(res) }
  }

  override fun setBridge(jsBridge: JSBridge) {
    with(executeScript("window") as JSObject) {
      setMember("JSBridge", jsBridge)
    }
  }

  override fun dispose() {
    super.dispose()
    // JavaFX-side cleanup is deferred to the platform thread, while the handler and queue are
    // cleared right away.
    runInPlatformWhenAvailable {
      myPanel?.scene?.window?.hide()
      myPanel?.removeKeyListener(listener)
      listener = null
    }
    initHandler = null
    synchronized(platformRequests) { platformRequests.clear() }
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(JavaFXConsoleHtmlPanel::class.java)

    val gson: Gson = GsonBuilder().create()
  }
}
