/*
 * Builds and launches a Vitest test process for a run configuration, then connects its output to
 * the IDE's test console. startProcess resolves the Node interpreter and creates a NodeTargetRun.
 * configureCommandLine then fills that run with the Vitest entry point, config file, user options,
 * debug and coverage flags, the bundled reporter, the scope environment variable, the test name
 * pattern and the test file paths. While it adds each argument, it also records a short display
 * form in the shared folder. createExecutionResult builds the test console with its output filters
 * and folds the command line with that same folder, so startProcess has to fill the folder before
 * foldCommandLine reads it.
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
import com.intellij.javascript.nodejs.library.yarn.YarnPnpNodePackage
import com.intellij.javascript.testing.JSTestNamePatternComponentJoiner
import com.intellij.javascript.testing.runConfiguration.AbstractJSTestRunProfileState
import com.intellij.javascript.testing.runConfiguration.JSTestCoordinates
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind
import com.intellij.javascript.testing.vitest.coverage.VitestInstallMissingDependencyFilter
import com.intellij.lang.javascript.ConsoleCommandLineFolder
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import com.intellij.util.execution.ParametersListUtil

import java.io.File

/**
 * A non-empty failedTests list marks a rerun of failed tests. In that case --run is always added
 * and the reported scope type becomes selected_tests.
 */
internal class VitestRunProfileState(
  val configuration: VitestRunConfiguration,
  private val environment: ExecutionEnvironment,
  failedTests: List<JSTestCoordinates>,
) : AbstractJSTestRunProfileState(failedTests) {

  val settings: VitestRunSettings = configuration.getSettings()
  private val project = configuration.getProject()
  /**
   * Collects short placeholder texts while configureCommandLine runs; foldCommandLine later uses
   * them to replace the full command line in the console.
   */
  private val folder = ConsoleCommandLineFolder()

  public override fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler {
    val interpreter = settings.interpreterRef.resolveNotNull(project)
    val targetRun = NodeTargetRun(
      interpreter, project, configurator,
      NodeTargetRun.createOptionsForTestConsole(
        emptyList(),
        true,
        configuration,
      )
    )
    // The command line must be complete before the process starts, because startProcess launches
    // whatever the builder holds at that moment.
    configureCommandLine(targetRun)
    return targetRun.startProcess()
  }

  private fun configureCommandLine(targetRun: NodeTargetRun) {
    val commandLine = targetRun.getCommandLineBuilder()
    val workingDir = FileUtil.toSystemDependentName(settings.workingDir)
    // targetRun.path turns a local path into a value that resolves on the execution target, which
    // may be remote.
    commandLine.setWorkingDirectory(targetRun.path(workingDir))
    val helpersDir = HelperFilesLocator.getBundledHelpersDir()
    // registers the bundled helpers directory with the target run
    targetRun.path(helpersDir.absolutePath)
    targetRun.addNodeOptionsWithExpandedMacros(false, settings.nodeOptions)

    val vitestPackage = configuration.getOrDetectVitestPackage()
    // A Yarn Plug'n'Play package is started through yarn run; any other package is started by its
    // main JS file passed straight to Node.
    if (vitestPackage is YarnPnpNodePackage) {
      vitestPackage.addYarnRunToCommandLine(targetRun, null, true)
    }
    else {
      commandLine.addParameter(targetRun.path(VitestUtil.getVitestMainJsFile(vitestPackage).toString()))
    }
    folder.addPlaceholderText(PackageJsonUtil.guessDefaultBinaryNameOfDependency(vitestPackage))

    targetRun.setEnvData(settings.getEnvData())
    NodeCommandLineUtil.prependNodeDirToPATH(targetRun)

    // A blank config path adds no flag. The folded form keeps only the file name, so
    // /app/vitest.config.ts shows as --config=vitest.config.ts.
    if (settings.configFilePath.isNotBlank()) {
      commandLine.addParameter("--config")
      commandLine.addParameter(targetRun.path(settings.configFilePath))

      folder.addPlaceholderTexts("--config=${PathUtil.getFileName(settings.configFilePath)}")
    }

    // Splits the user's option string into separate tokens, honouring quotes, so the checks below
    // compare whole arguments.
    var vitestOptions: List<String> = ParametersListUtil.parse(
      settings.vitestOptions, false, true, false)
    // Adds --run when failed tests are being rerun, or when the scope is narrower than ALL and the
    // user did not ask for watch mode, but never when the user already asked for run. For example,
    // FILE scope with empty options gets --run, while ALL scope with no failed tests gets nothing.
    if ((failedTests.isNotEmpty() || (settings.scope.kind != JsTestRunScopeKind.ALL && !isExplicitWatchMode(vitestOptions)))
        && !isExplicitRunMode(vitestOptions)
    ) {
      vitestOptions += listOf("--run")
    }
    // Under the debug executor, --threads false is appended unless the exact token --threads is
    // already present.
    if (environment.executor is DefaultDebugExecutor && !vitestOptions.contains(THREADS_FLAG)) {
      vitestOptions += listOf(THREADS_FLAG, "false")
    }
    commandLine.addParameters(vitestOptions)
    folder.addPlaceholderTexts(vitestOptions)
    // Updating snapshots applies to one run only: the option is cleared once it has been added.
    if (configuration.isOptionUpdateSnapshot) {
      commandLine.addParameter("--update")
      folder.addPlaceholderText("--update")
      configuration.clearOptionUpdateSnapshot()
    }

    // Receives the options after the --run and --threads additions, so a --coverage flag the user
    // typed is not duplicated.
    configureCoverage(targetRun, vitestOptions)

    addReporter(targetRun)

    val scope = settings.scope
    // The value is selected_tests when failed tests are rerun; otherwise it is the lowercased kind
    // name, so DIRECTORY becomes directory.
    commandLine.addEnvironmentVariable(RUN_SCOPE_TYPE, TargetValue.fixed(getScopeType(scope.kind)))
    // A null pattern adds no flag. The folded text uses a separate, shorter form of the pattern.
    getTestNamePattern(project, scope)?.let {
      commandLine.addParameter("--testNamePattern=$it")
      folder.addPlaceholderTexts("--testNamePattern=${getTestNamePatternForFolding(scope)}")
    }
    val testFilePaths = getTestFilePaths(scope, targetRun)
    testFilePaths.forEach {
      commandLine.addParameter(it)
    }
    // This check is needed because getTestPathForFolding calls first(), which throws on an empty
    // list.
    if (testFilePaths.isNotEmpty()) {
      folder.addPlaceholderTexts(getTestPathForFolding(testFilePaths, scope.kind))
    }
  }

  private fun configureCoverage(targetRun: NodeTargetRun, vitestOptions: List<String>) {
    val executor = environment.executor
    // Under the coverage executor, the environment variable is always set, but --coverage is added
    // only if the user's options lack it.
    if (executor is CoverageExecutor) {
      if (!vitestOptions.contains(COVERAGE_FLAG)) {
        targetRun.getCommandLineBuilder().addParameter(COVERAGE_FLAG)
      }
      targetRun.getCommandLineBuilder().addEnvironmentVariable(RUN_WITH_COVERAGE, "true")
    }
  }

  private fun getTestPathForFolding(testPaths: List<TargetValue<String>>, kind: JsTestRunScopeKind): String {
    // Reads the already-resolved local value of the first path without waiting; the assert expects
    // the value to be ready.
    val anyTestPath = testPaths.first().getLocalValue().let {
      assert(it.isSucceeded)
      it.blockingGet(0)!!
    }
    // For example, paths /p/src and /p/lib with DIRECTORY scope and no failed tests give src/ ...
    val directorySuffix = if (failedTests.isEmpty() && kind == JsTestRunScopeKind.DIRECTORY) "/" else ""
    return PathUtil.getFileName(anyTestPath) + directorySuffix + if (testPaths.size > 1) " ..." else ""
  }

  private fun addReporter(targetRun: NodeTargetRun) {
    val localReporterAbsolutePath = HelperFilesLocator.resolvePathForExecution(REPORTER)
    // Prefers a path relative to the working directory. When getRelativePath returns null, the
    // absolute path is used instead, and it is also passed in REPORTER_ABSOLUTE_PATH_ENV.
    val localReporterRelativePath = FileUtil.getRelativePath(
      FileUtil.toSystemDependentName(settings.workingDir),
      FileUtil.toSystemDependentName(localReporterAbsolutePath), File.separatorChar)
    val reporterPath = localReporterRelativePath ?: localReporterAbsolutePath
    val targetReporterPath = targetRun.path(reporterPath)
    targetRun.getCommandLineBuilder().addParameter("--reporter")
    targetRun.getCommandLineBuilder().addParameter(targetReporterPath)
    if (localReporterRelativePath == null) {
      targetRun.getCommandLineBuilder().addEnvironmentVariable(REPORTER_ABSOLUTE_PATH_ENV, targetReporterPath)
    }
  }

  /**
   * Matching is by exact token, so the watch subcommand and both watch flags count, but combined
   * forms such as --watch=true do not.
   */
  private fun isExplicitWatchMode(vitestOptions: List<String>): Boolean {
    return vitestOptions.contains("watch") || vitestOptions.contains("-w") || vitestOptions.contains("--watch")
  }

  private fun isExplicitRunMode(vitestOptions: List<String>): Boolean {
    return vitestOptions.contains("run") || vitestOptions.contains("--run")
  }

  private fun getScopeType(kind: JsTestRunScopeKind): String {
    return if (this.failedTests.isNotEmpty()) "selected_tests" else kind.name.lowercase()
  }

  override fun createTestNamePatternComponentJoiner(): JSTestNamePatternComponentJoiner =
    object : JSTestNamePatternComponentJoiner() {}

  /**
   * Builds the console with the same executor and target run as the process, attaches it, folds
   * the command line, and registers a rerun-failed-tests action.
   */
  override fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult {
    val consoleProperties = configuration.createTestConsoleProperties(
      environment.executor,
      NodeCommandLineUtil.shouldUseTerminalConsole(processHandler),
      NodeTargetRun.getTargetRun(processHandler))
    val consoleView = createSmtRunnerConsoleView(File(settings.workingDir), consoleProperties)
    ProcessTerminatedListener.attach(processHandler)
    consoleView.attachToProcess(processHandler)
    foldCommandLine(consoleView, processHandler)
    val result = DefaultExecutionResult(consoleView, processHandler)
    // The cast relies on createConsole returning an SMTRunnerConsoleView.
    result.setRestartActions(VitestRerunFailedTestAction(consoleView as SMTRunnerConsoleView, consoleProperties))
    return result
  }

  private fun createSmtRunnerConsoleView(
    workingDirectory: File,
    consoleProperties: VitestConsoleProperties,
  ): BaseTestsOutputConsoleView {
    val consoleView = SMTestRunnerConnectionUtil.createConsole(consoleProperties.testFrameworkName, consoleProperties)
    // The Node stack trace filter is added to the properties before the loop, so it is installed
    // together with the other stack trace filters.
    consoleProperties.addStackTraceFilter(
      NodeStackTraceFilter(project, workingDirectory, consoleProperties.targetRun))
    for (filter in consoleProperties.stackTrackFilters) {
      consoleView.addMessageFilter(filter)
    }
    consoleView.addMessageFilter(NodeConsoleAdditionalFilter(project, workingDirectory))
    consoleView.addMessageFilter(UrlFilter(project))
    // The missing-dependency filter is added only when a package.json is found at or above the
    // working directory.
    val file = findPackageJson(workingDirectory)
    if (file != null) {
      consoleView.addMessageFilter(VitestInstallMissingDependencyFilter(file, environment))
    }
    return consoleView
  }

  /**
   * Returns null when the directory is null or absent from the local file system; otherwise it
   * searches upward for package.json.
   */
  private fun findPackageJson(workingDirectory: File?): VirtualFile? {
    if (workingDirectory != null) {
      val virtualWorkingDirectory = LocalFileSystem.getInstance().findFileByIoFile(workingDirectory)
      if (virtualWorkingDirectory != null) {
        return PackageJsonUtil.findUpPackageJson(virtualWorkingDirectory)
      }
    }
    return null
  }

  override fun foldCommandLine(consoleView: ConsoleView, processHandler: ProcessHandler) {
    folder.foldCommandLine(consoleView, processHandler)
  }

  companion object {
    /**
     * The reporter path is resolved through HelperFilesLocator; the _JETBRAINS_ names are
     * environment variable keys set on the child process.
     */
    private const val REPORTER = "vitest-intellij/node_modules/vitest-intellij-reporter-safe.js"
    private const val REPORTER_ABSOLUTE_PATH_ENV = "_JETBRAINS_VITEST_REPORTER_ABSOLUTE_PATH"
    private const val RUN_SCOPE_TYPE = "_JETBRAINS_VITEST_RUN_SCOPE_TYPE"
    private const val RUN_WITH_COVERAGE = "_JETBRAINS_VITEST_RUN_WITH_COVERAGE"
    private const val COVERAGE_FLAG = "--coverage"
    private const val THREADS_FLAG = "--threads"
  }
}
