/*
 * Starts the debugging side of a React Native run and attaches a console to it. The standard
 * RunProfileState entry point is deliberately unusable; the runner must call the internal execute
 * with an optional browser and a debug port. If a browser is given, Chrome is launched with remote
 * debugging on that port and opened at the debugger UI. Otherwise Node runs the bundled proxy
 * launcher.js under debugging options. In both cases a termination listener is attached to the
 * process handler and the console is bound to it.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.chrome.ChromeSettings
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.PathUtil
import java.io.File

class ReactNativeProcessState(
  val configuration: ReactNativeRunConfiguration,
  val environment: ExecutionEnvironment
) : RunProfileState {

  override fun execute(executor: Executor?, runner: ProgramRunner<*>): ExecutionResult? {
    // Always throws, so any start that goes through the generic path fails loudly instead of
    // running without a debug port.
    throw NotImplementedError("Should be started in ReactNativeProgramRunner")
  }

  // Starts Chrome when a browser is given, otherwise the Node debugger proxy.
  internal fun execute(browser: WebBrowser?, debugPort: Int): ExecutionResult {
    val processHandler = if (browser != null) startChromeProcess(browser, debugPort) else startNodeProcess(debugPort)
    val consoleView = TextConsoleBuilderFactory.getInstance().createBuilder(environment.project).console
    consoleView.attachToProcess(processHandler)
    return DefaultExecutionResult(consoleView, processHandler)
  }

  private fun startChromeProcess(browser: WebBrowser, debugPort: Int): ProcessHandler {
    val commandLine = GeneralCommandLine()
    // A null path or a non-Chrome browser is treated as a broken invariant, since the run
    // configuration is expected to reject these before launch.
    commandLine.exePath = browser.path ?: throw AssertionError("Browser path is null. Must be checked in React Native run configuration.")
    commandLine.addParameter("--remote-debugging-port=$debugPort")
    val browserSettings = browser.specificSettings as? ChromeSettings ?: throw AssertionError("Browser is not Chrome. Must be checked in React Native run configuration.")
    commandLine.addParameters(browserSettings.additionalParameters)
    // Without a custom profile, each launch gets a fresh temporary user data directory, and
    // first-run screens are suppressed for that empty profile.
    if (!browserSettings.isUseCustomProfile) {
      val tempDirPath = FileUtil.createTempDirectory("reactNativeChromeUserDir", null)
      commandLine.addParameter("--user-data-dir=${tempDirPath.absolutePath}")
      commandLine.addParameter("--no-first-run")
    }
    commandLine.addParameter("--no-default-browser-check")
    // Opens the React Native debugger page on port 8081 as the startup URL.
    commandLine.addParameter(CHROME_DEBUG_URL)
    commandLine.withWorkDirectory(configuration.effectiveWorkingDirectory)
    val processHandler = OSProcessHandler(commandLine)
    ProcessTerminatedListener.attach(processHandler, environment.project)
    return processHandler
  }

  private fun startNodeProcess(debugPort: Int): OSProcessHandler {
    val commandLine = GeneralCommandLine()
    val interpreter = configuration.nodePath.resolveAsLocal(environment.project)
    commandLine.exePath = interpreter.getInterpreterSystemDependentPath()
    // Puts the Node debugging flags for debugPort on the command line before the script path is
    // added.
    NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, emptyList(), debugPort, true, interpreter, false)
    commandLine.withWorkDirectory(configuration.effectiveWorkingDirectory)

    val proxyResource = findProxyResource()
    val launcherJsPath = proxyResource + File.separator + "launcher.js"
    commandLine.addParameter(launcherJsPath)
    // Port 8081 matches the port in CHROME_DEBUG_URL.
    commandLine.addParameter("--port=8081")

    val reactNativeBuildPath = reactNativeBuildPath(this.environment.project)
    // The sources directory is created up front so the proxy can write to it immediately.
    FileUtil.createDirectory(File(reactNativeBuildPath))
    commandLine.addParameter("--sourcesStoragePath=" + reactNativeBuildPath)

    if (LOG.isTraceEnabled) {
      // Passes the plugin's trace logging setting on to the proxy process through its environment.
      commandLine.environment["RN_LOG_LEVEL"] = "Trace"
    }
    val processHandler = OSProcessHandler(commandLine)
    ProcessTerminatedListener.attach(processHandler, environment.project)
    return processHandler
  }

  // Outside a jar (e.g. running from sources) the proxy is taken from the class path.
  private fun findProxyResource(): String {
    val jarPath = PathUtil.getJarPathForClass(ReactNativeProcessState::class.java)
    // A class location that does not end in .jar is treated as running from unpacked classes,
    // where the proxy directory is a class path resource.
    if (!jarPath.endsWith(".jar")) {
      val resource = ReactNativeProcessState::class.java.getClassLoader().getResource("proxy")
      if (resource != null) {
        return resource.getPath()
      } else {
        throw RuntimeException("Installation corrupted: no react native debugger proxy files found")
      }
    }
    val jar = File(jarPath)
    if (!jar.isFile) {
      throw RuntimeException("jar file not found")
    }
    // Goes two levels up from the jar; for example, a jar at plugin/lib/x.jar gives plugin, and
    // the proxy is expected in plugin/proxy.
    val pluginBaseDir = jar.parentFile.parentFile
    return pluginBaseDir.getAbsolutePath() + File.separator + "proxy"
  }
}
