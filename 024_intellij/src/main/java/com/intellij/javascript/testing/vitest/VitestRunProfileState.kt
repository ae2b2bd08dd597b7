/*
 * Builds and starts a Vitest test process through a Node target run, then connects its output to a
 * test-runner console. startProcess resolves the interpreter, creates a NodeTargetRun and has
 * configureCommandLine append the working directory, Node options, Vitest entry point, config
 * file, user options, snapshot, coverage, reporter, scope and test-path arguments. Most of these
 * are also recorded in a ConsoleCommandLineFolder. createExecutionResult later builds the console
 * with stack-trace, URL and missing-dependency filters, and uses that same folder to fold the
 * printed command line. Folding therefore relies on configureCommandLine having filled the folder
 * first.
 */
package com.intellij.javascript.testing.vitest

import com.intellij.coverage.CoverageExecutor
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.filters.UrlFilter
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.value.TargetValue
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView
import com.intellij.execution.ui.ConsoleView
import com.intellij.javascript.HelperFilesLocator
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter
import com.intellij.javascript.nodejs.NodeStackTraceFilter
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions.Companion.shouldUsePtyForTestRunners
import com.intellij.javascript.nodejs.execution.targetRunOptions
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.library.yarn.pnp.YarnPnpNodePackage
import com.intellij.javascript.testing.JSTestNamePatternComponentJoiner
import com.intellij.javascript.testing.runConfiguration.AbstractJSTestRunProfileState
import com.intellij.javascript.testing.runConfiguration.JSTestLocation
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.javascript.testing.vitest.coverage.VitestInstallMissingDependencyFilter
import com.intellij.javascript.testing.watch.JsTestWatchToggleAction
import com.intellij.lang.javascript.ConsoleCommandLineFolder
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import com.intellij.util.execution.ParametersListUtil
import java.io.File

/**
 * A non-empty failedTests marks a rerun of failed tests. Such a rerun forces run mode and reports
 * the scope type as selected_tests.
 */
class VitestRunProfileState(
  val configuration: VitestRunConfiguration,
  private val environment: ExecutionEnvironment,
  failedTests: List<JSTestLocation>,
) : AbstractJSTestRunProfileState(failedTests) {

  val settings: VitestRunSettings = configuration.settings

  private val project = configuration.project
  /**
   * Collects placeholder texts while the command line is built. foldCommandLine reads them back to
   * fold the command shown in the console.
   */
  private val folder = ConsoleCommandLineFolder()

  override fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler {
    val interpreter = settings.interpreterRef.resolveNotNull(project)
    val targetRun = NodeTargetRun(
      interpreter, project, configurator,
      targetRunOptions(shouldUsePtyForTestRunners(), configuration)
    )
    configureCommandLine(targetRun)
    return targetRun.startProcess()
  }

  private fun configureCommandLine(targetRun: NodeTargetRun) {
    val commandLine = targetRun.commandLineBuilder
    commandLine.setWorkingDirectory(targetRun.path(FileUtil.toSystemDependentName(settings.workingDir)))
    val helpersDir = HelperFilesLocator.resolvePathOrThrowExecutionExecution(".")
    targetRun.path(helpersDir)

    targetRun.addNodeOptionsWithExpandedMacros(false, settings.nodeOptions)

    val vitestPackage = configuration.getOrDetectVitestPackage()
    // A Yarn PnP package is launched through yarn. Otherwise node is given the path of the Vitest
    // main JS file, mapped to the target.
    if (vitestPackage is YarnPnpNodePackage) {
      vitestPackage.addYarnRunToCommandLine(targetRun, null, true)
    } else {
      commandLine.addParameter(targetRun.path(VitestUtil.getVitestMainJsFile(vitestPackage).toString()))
    }
    folder.addPlaceholderText(PackageJsonUtil.guessDefaultBinaryNameOfDependency(vitestPackage))

    targetRun.setEnvData(settings.envData)

    // Only a non-blank path is passed. The folded text keeps just the file name, so
    // /a/b/vitest.config.ts shows as --config=vitest.config.ts.
    if (!settings.configFilePath.isBlank()) {
      commandLine.addParameter("--config")
      commandLine.addParameter(targetRun.path(settings.configFilePath))
      folder.addPlaceholderTexts("--config=" + PathUtil.getFileName(settings.configFilePath))
    }

    // The raw option string is split into tokens. For a failed-test rerun, --run is appended
    // unless run or --run is already present, so the rerun does not start in watch mode.
    var vitestOptions = ParametersListUtil.parse(settings.vitestOptions, false, true, false)
    if (failedTests.isNotEmpty()) {
      vitestOptions = VitestWatchProvider.Util.configureWatchMode(vitestOptions, false)
    }

    // The check matches the exact token --threads only. A user-supplied --threads value is
    // therefore left untouched.
    if (environment.executor is DefaultDebugExecutor) {
      // Threads are disabled when running in debug mode.
      if (!vitestOptions.contains(THREADS_FLAG)) {
        vitestOptions = vitestOptions.plus(listOf(THREADS_FLAG, "false"))
      }
    }

    // Options go after the config argument and before --update, coverage, reporter, name pattern
    // and file paths. The file paths always come last.
    commandLine.addParameters(vitestOptions)
    folder.addPlaceholderTexts(vitestOptions)

    if (configuration.isOptionUpdateSnapshot) {
      commandLine.addParameter("--update")
      folder.addPlaceholderText("--update")
      // Snapshot updating is one-shot: the flag is cleared once added, so the next run does not
      // update snapshots again.
      configuration.clearOptionUpdateSnapshot()
    }

    // Receives the final option list, so a --coverage the user already supplied is not added a
    // second time.
    configureCoverage(targetRun, vitestOptions)

    targetRun.commandLineBuilder.addParameter("--reporter")
    targetRun.commandLineBuilder.addParameter(reporterPathTargetValue(targetRun))

    val scope = settings.scope
    // The value is the lowercased name of the scope kind, or selected_tests during a failed-test
    // rerun.
    commandLine.addEnvironmentVariable(RUN_SCOPE_TYPE, TargetValue.fixed(scope.kind.getScopeType()))

    // When a pattern exists, the real pattern is passed, while the folded text shows the scope's
    // shorter testNamePatternForFolding.
    val testNamePattern = project.getTestNamePattern(scope)
    if (testNamePattern != null) {
      commandLine.addParameter("--testNamePattern=$testNamePattern")
      folder.addPlaceholderTexts("--testNamePattern=${scope.testNamePatternForFolding}")
    }

    val testFilePaths = scope.getTestFilePaths(targetRun)
    testFilePaths.forEach(commandLine::addParameter)
    folder.addPlaceholderText(getFoldingPlaceholderForTestPaths(testFilePaths, scope.kind))
  }

  /**
   * Has an effect only for the coverage executor. It adds --coverage if missing and marks the run
   * with an environment variable.
   */
  private fun configureCoverage(targetRun: NodeTargetRun, vitestOptions: List<String>) {
    val executor = environment.executor
    if (executor !is CoverageExecutor) return

    if (!vitestOptions.contains(COVERAGE_FLAG)) {
      targetRun.commandLineBuilder.addParameter(COVERAGE_FLAG)
    }

    targetRun.commandLineBuilder.addEnvironmentVariable(RUN_WITH_COVERAGE, "true")
    // The coverage options themselves are not configured here; the env variable tells the Vitest
    // run that it is a coverage run.
  }

  /**
   * For a local interpreter, the reporter path is made relative to the working directory when
   * possible. For example, working dir /p and reporter /p/x/r.js give x/r.js. Otherwise the
   * target-mapped absolute path is used and also exported through REPORTER_ABSOLUTE_PATH_ENV.
   */
  private fun reporterPathTargetValue(targetRun: NodeTargetRun): TargetValue<String> {
    val localReporterAbsolutePath = HelperFilesLocator.resolvePathForExecution(REPORTER)
    if (targetRun.interpreter is NodeJsLocalInterpreter) {
      val relativePath = FileUtil.getRelativePath(
        FileUtil.toSystemDependentName(settings.workingDir),
        FileUtil.toSystemDependentName(localReporterAbsolutePath),
        File.separatorChar
      )
      if (relativePath != null) {
        return TargetValue.fixed(relativePath)
      }
    }

    val value = targetRun.path(localReporterAbsolutePath)
    targetRun.commandLineBuilder.addEnvironmentVariable(REPORTER_ABSOLUTE_PATH_ENV, value)
    return value
  }

  /**
   * Extension on the scope kind so the failed-test check can read this state's failedTests.
   */
  private fun JsTestRunScopeKind.getScopeType(): String {
    // If this is a re-execution which includes failed tests only - we consider it to be selected tests run
    return if (failedTests.isNotEmpty()) "selected_tests" else this.name.lowercase()
  }

  override fun createTestNamePatternComponentJoiner(): JSTestNamePatternComponentJoiner = JSTestNamePatternComponentJoiner(
    testNamePatternExpressionTemplate = "%s", lastJoiner = "$",
  )

  /**
   * ProcessTerminatedListener is attached before the console, so the exit message is printed
   * there. The restart action reruns failed tests using the same console properties.
   */
  override fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult {
    val configuration = this.configuration
    val executor = environment.executor
    val consoleProperties = configuration.createTestConsoleProperties(
      executor,
      NodeCommandLineUtil.shouldUseTerminalConsole(processHandler),
      NodeTargetRun.getTargetRun(processHandler)
    )
    val workingDirectory = File(settings.workingDir)
    val consoleView = createSmtRunnerConsoleView(workingDirectory, consoleProperties)
    ProcessTerminatedListener.attach(processHandler)
    consoleView.attachToProcess(processHandler)
    foldCommandLine(consoleView, processHandler)
    return DefaultExecutionResult(consoleView, processHandler).apply {
      // The cast relies on SMTestRunnerConnectionUtil.createConsole returning an
      // SMTRunnerConsoleView.
      setRestartActions(VitestRerunFailedTestAction(consoleView as SMTRunnerConsoleView, consoleProperties))
      setActions(JsTestWatchToggleAction())
    }
  }

  private fun createSmtRunnerConsoleView(workingDirectory: File, consoleProperties: VitestConsoleProperties): BaseTestsOutputConsoleView {
    val consoleView = SMTestRunnerConnectionUtil.createConsole(
      consoleProperties.testFrameworkName,
      consoleProperties
    )

    // The Node stack-trace filter is added to the properties before the loop, so it is installed
    // along with the other stack-trace filters.
    consoleProperties.addStackTraceFilter(NodeStackTraceFilter(project, workingDirectory, consoleProperties.targetRun))
    for (filter in consoleProperties.stackTrackFilters) {
      consoleView.addMessageFilter(filter)
    }
    consoleView.addMessageFilter(NodeConsoleAdditionalFilter(project, workingDirectory))
    consoleView.addMessageFilter(UrlFilter(project))

    // The missing-dependency filter is added only when a package.json is found by searching upward
    // from the working directory.
    findPackageJson(workingDirectory)?.let {
      consoleView.addMessageFilter(VitestInstallMissingDependencyFilter(it, environment))
    }

    return consoleView
  }

  /**
   * Returns null when the directory is not known to the local virtual file system or no
   * package.json is found above it.
   */
  private fun findPackageJson(workingDirectory: File?): VirtualFile? {
    val virtualWorkingDirectory = workingDirectory?.let { LocalFileSystem.getInstance().findFileByIoFile(it) }
    return virtualWorkingDirectory?.let { PackageJsonUtil.findUpPackageJson(it) }
  }

  override fun foldCommandLine(consoleView: ConsoleView, processHandler: ProcessHandler) {
    folder.foldCommandLine(consoleView, processHandler)
  }

  companion object {
    /**
     * Environment variable names passed to the Vitest process, plus flags that are compared as
     * exact tokens.
     */
    private const val REPORTER = "vitest-intellij/node_modules/vitest-intellij-reporter-safe.js"
    private const val REPORTER_ABSOLUTE_PATH_ENV = "_JETBRAINS_VITEST_REPORTER_ABSOLUTE_PATH"
    private const val RUN_SCOPE_TYPE = "_JETBRAINS_VITEST_RUN_SCOPE_TYPE"
    private const val RUN_WITH_COVERAGE = "_JETBRAINS_VITEST_RUN_WITH_COVERAGE"

    private const val COVERAGE_FLAG = "--coverage"
    private const val THREADS_FLAG = "--threads"
  }
}
