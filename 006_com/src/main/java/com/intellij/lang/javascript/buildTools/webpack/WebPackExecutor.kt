package com.intellij.lang.javascript.buildTools.webpack

import com.google.gson.Gson
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfig
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigExecutor
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager

/**
 * Evaluates a webpack config with the project's Node.js interpreter, through the bundler config executor: a loader
 * prints the marker, then the JSON of the config's resolve and output sections.
 */
class WebPackExecutor {
  val notifier = Notifier()

  /** The config of the file at [path], stamped with [timestamp]; the empty config, after a warning, when the run fails. */
  fun loadConfig(project: Project, path: String, timestamp: Long): StampedConfig {
    val loader = Loader(project)
    loader.loadConfig(path, timestamp, null)
    return StampedConfig(loader.config, timestamp, 5)
  }

  private inner class Loader(project: Project) : WebBundlerConfigExecutor(project, "webpack") {
    var config = WebPackConfig()

    override fun configureCommandLine(targetRun: NodeTargetRun, path: String, workingDir: String, isESM: Boolean) {
      targetRun.commandLineBuilder.addParameters("-e", LOADER)
      targetRun.commandLineBuilder.addParameter(targetRun.path(path))
      targetRun.commandLineBuilder.addParameter(marker)
    }

    override fun parseJsonResult(result: String, targetRun: NodeTargetRun): WebBundlerConfig {
      config = Gson().fromJson(result, WebPackConfig::class.java)
      return WebBundlerConfig()
    }

    override fun notify(message: String, type: MessageType, path: String, action: AnAction?) =
      notifier.notify(project, message, type, path)
  }

  class Notifier {
    /** Shows [message] as a webpack notification; its link opens the config file at [path]. */
    fun notify(project: Project, message: String, type: MessageType, path: String) {
      NotificationGroupManager.getInstance().getNotificationGroup("webpack").createNotification(message, type).setListener { _, _ ->
        val file = VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path)) ?: return@setListener
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)
      }.notify(project)
    }
  }

  private companion object {
    /** Node runs it as `-e` with the config path and the marker: the first config, its string aliases, extensions, roots, modules and output. */
    const val LOADER = """(async () => {
  let c = require(process.argv[1]);
  if (typeof c === 'function') c = c({}, {mode: process.env.NODE_ENV});
  c = await c;
  if (Array.isArray(c)) c = c[0];
  const r = c.resolve || {}, o = c.output || {}, alias = {};
  for (const [k, v] of Object.entries(r.alias || {})) if (typeof v === 'string') alias[k] = v;
  console.log(process.argv[2] + '\n' + JSON.stringify({resolve: {alias, extensions: r.extensions, roots: r.roots, modules: r.modules},
                                                       output: {path: o.path, filename: o.filename}}));
})();"""
  }
}
