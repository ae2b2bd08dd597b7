/*
 * Evaluates a bundler config file by running it with the project's Node.js interpreter and turns
 * the JSON it prints into a WebBundlerConfig, which subclasses parse. loadConfig checks the path
 * and interpreter, then run picks a working directory from the nearest package.json outside
 * node_modules. The subclass adds arguments in configureCommandLine, and output is captured with a
 * registry-controlled timeout. Text after the last marker in stdout is handed to parseJsonResult.
 * Failures log, show a warning notification and yield an empty stamped config instead of throwing.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.execution.process.ProcessOutput
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.settings.NodeSettingsConfigurable
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.library.JSLibraryUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.PathUtil
import com.intellij.util.ThreeState
import org.jetbrains.concurrency.Promise

abstract class WebBundlerConfigExecutor(protected val project: Project, private val bundlerId: String) {

  /**
   * loadConfig takes the JSON from after the last occurrence of this string in stdout.
   */
  protected val marker: String = "!!!" + ApplicationNamesInfo.getInstance().fullProductName + " bundler loader!!!"

  /**
   * Each branch returns a stamped config. With an empty path, only the version and bundler id are
   * set.
   */
  fun loadConfig(configPath: String, timestamp: Long, workingDir: String?): WebBundlerStampedConfig {
    if (configPath.isEmpty()) {
      LOG.warn("Empty path provided to $bundlerId executor")
      return WebBundlerStampedConfig(version = VERSION, bundlerId = bundlerId)
    }
    val interpreter = getInterpreter()
    if (interpreter == null) {
      notify(JavaScriptBundle.message("web.bundler.failed.to.load", PathUtil.getFileName(configPath)), MessageType.WARNING,
             configPath, NodeSettingsConfigurable.createConfigureInterpreterAction(project, null))
      // Without a valid interpreter, the path and working directory are kept but no timestamp is
      // recorded.
      return WebBundlerStampedConfig(version = VERSION, configPath = configPath, workingDir = workingDir, bundlerId = bundlerId)
    }
    else {
      val (targetRun, run) = run(project, interpreter, configPath, workingDir)
      if (run.exitCode == 0) {
        val stdOut = run.stdout.trim()
        if (LOG.isDebugEnabled) {
          LOG.debug("stdout: $stdOut\nstderr: ${run.stderr}")
        }
        val lastNewLine = stdOut.lastIndexOf(marker)
        // The +1 skips the one character following the marker. For "log\n<marker>\n{...}", the
        // result is "{...}". If nothing follows the marker, the whole trimmed stdout is used.
        val result = if (lastNewLine >= 0 && stdOut.length >= lastNewLine + marker.length + 1) {
          stdOut.substring(lastNewLine + marker.length + 1)
        }
        else stdOut
        return try {
          val config = parseJsonResult(result, targetRun)
          WebBundlerStampedConfig(config, timestamp, VERSION, configPath, workingDir, bundlerId)
        }
        catch (e: Exception) {
          LOG.debug("${e.message}\nstdout: ${run.stdout}\nstderr: ${run.stderr}", e)
          showErrorNotification(configPath, run)
          WebBundlerStampedConfig(WebBundlerConfig(), timestamp, VERSION, configPath, workingDir, bundlerId)
        }
      }
      else {
        // A non-zero exit code, including a timed-out run, lands here.
        LOG.warn("Failed to evaluate $bundlerId config. exit code: ${run.exitCode}${if (run.isTimeout) ", timed out" else ""}" +
                 "\nstdout: ${run.stdout}\nstderr: ${run.stderr}")
        showErrorNotification(configPath, run)
      }
      // Reached only after a failed run, and it keeps the timestamp.
      return WebBundlerStampedConfig(WebBundlerConfig(), timestamp, VERSION, configPath, workingDir, bundlerId)
    }
  }

  protected abstract fun parseJsonResult(result: String, targetRun: NodeTargetRun): WebBundlerConfig

  private fun showErrorNotification(configPath: String, output: ProcessOutput) {
    notify(getErrorMessage(configPath, output), MessageType.WARNING, configPath)
  }

  /** Shows a message about the config file at [path]: a notification of the bundler's group. */
  protected open fun notify(@NlsContexts.NotificationContent message: String, type: MessageType, path: String, action: AnAction? = null) {
    WebBundlerNotifier.notify(project, message, type, path, bundlerId, action)
  }

  @NlsContexts.NotificationContent
  private fun getErrorMessage(configPath: String, output: ProcessOutput): String {
    val builder = HtmlBuilder()
    builder.append(HtmlChunk.p().addRaw(JavaScriptBundle.message("web.bundler.cannot.analyze", "<a href=\"#\">" + PathUtil.getFileName(
      configPath) + "</a>")))
      .append(HtmlChunk.br())
    val errorDetails = getErrorDetails(output)
    if (errorDetails.isNotEmpty()) {
      builder.append(HtmlChunk.p().addText(JavaScriptBundle.message("web.bundler.error.details", errorDetails)))
    }
    else {
      builder.append(HtmlChunk.p().addText(JavaScriptBundle.message("web.bundler.possible.reasons")))
    }
    return builder.toString()
  }

  /**
   * Extracts error details from process output.
   * @return An empty string if the error details cannot be extracted.
   */
  protected open fun getErrorDetails(output: ProcessOutput): String {
    // Splitting on both '\n' and '\r' leaves only empty pieces for CRLF breaks. The first matching
    // line wins, so "TypeError [ERR_X]: bad thing" returns "bad thing".
    for (line in output.stderr.split('\n', '\r')) {
      val matchResult = ERROR_REGEX.find(line)
      if (matchResult != null) {
        return line.substring(matchResult.range.last + 1).trim()
      }
    }
    return ""
  }

  private fun run(project: Project, interpreter: NodeJsInterpreter, path: String, explicitWorkingDir: String?): Pair<NodeTargetRun, ProcessOutput> {
    val packageJson = findPackageJson(path)
    // An explicit working directory overrides the package.json directory. The ESM flag still comes
    // from package.json.
    val workingDir = explicitWorkingDir ?: getWorkingDir(packageJson)
    val isESM = (packageJson != null && PackageJsonData.getOrCreate(packageJson).isModuleType)
    val targetRun = createTargetRun(interpreter, project, workingDir)
    LOG.info("Execute $bundlerId config: path=$path, working directory=$workingDir")
    configureCommandLine(targetRun, path, workingDir, isESM)
    val processHandler = targetRun.startProcessEx().processHandler
    val output = CapturingProcessRunner(processHandler as BaseProcessHandler<*>).runProcess(
      Registry.intValue(EXECUTION_TIMEOUT_KEY, 20000), true)
    return targetRun to output
  }

  private fun createTargetRun(interpreter: NodeJsInterpreter, project: Project, workingDir: String): NodeTargetRun {
    val targetRun =
      NodeTargetRun(interpreter, project, null, NodeTargetRun.createOptions(ThreeState.NO, emptyList()))
    targetRun.commandLineBuilder.setWorkingDirectory(targetRun.path(workingDir))
    // Every run sets NODE_ENV to development.
    targetRun.commandLineBuilder.addEnvironmentVariable("NODE_ENV", "development")
    return targetRun
  }

  protected abstract fun configureCommandLine(targetRun: NodeTargetRun, path: String, workingDir: String, isESM: Boolean)

  private fun getWorkingDir(packageJson: VirtualFile?): String =
    if (packageJson != null) packageJson.parent.path else project.basePath!!

  private fun getInterpreter(): NodeJsInterpreter? {
    val interpreter = NodeJsInterpreterManager.getInstance(project).interpreter
    // An interpreter is used only when validate reports no error.
    return interpreter?.takeIf { it.validate(project) == null }
  }

  protected fun Collection<String>.convertPathsToLocal(targetRun: NodeTargetRun): Collection<String> {
    return this.map { it.convertPathToLocal(targetRun) }
  }

  protected fun String.convertPathToLocal(targetRun: NodeTargetRun): String {
    val promise = targetRun.convertTargetPathToLocal(this)
    // The promise must already be settled. A pending one throws rather than being waited for,
    // because blockingGet(0) does not wait.
    if (promise.state == Promise.State.PENDING) {
      throw RuntimeException("Still pending for $this")
    }
    return try {
      promise.blockingGet(0)!!
    }
    catch (e: Exception) {
      throw RuntimeException("Cannot convert target path to local: $this", e)
    }
  }

  companion object {
    const val EXECUTION_TIMEOUT_KEY: String = "webpack.execution.timeout.ms"

    /**
     * Stamped into every loaded config, including the failure results.
     */
    const val VERSION: Int = 9

    private val LOG: Logger = Logger.getInstance(WebBundlerConfigExecutor::class.java)
    private val ERROR_REGEX: Regex = Regex("Error(\\s\\[\\w+])?:")

    fun findPackageJson(path: String): VirtualFile? {
      return findPackageJson(
        VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path)))
    }

    fun findPackageJson(from: VirtualFile?): VirtualFile? {
      if (from == null) return null
      var packageJson = PackageJsonUtil.findUpPackageJson(from)
      // A package.json inside node_modules is skipped by restarting the search from its
      // directory's parent. For example, /p/node_modules/lib/package.json restarts at
      // /p/node_modules and may find /p/package.json.
      while (packageJson != null && JSLibraryUtil.hasDirectoryInPath(packageJson, "node_modules", null)) {
        packageJson = PackageJsonUtil.findUpPackageJson(packageJson.parent.parent)
      }
      return packageJson
    }
  }
}
