/*
 * Runs a package-manager command such as install, test or a package.json script as an IDE run
 * profile, and shows its output in a console. startProcess resolves the Node interpreter and hands
 * command-line assembly through configureNodeTargetRun to the static configureCommandLine. It then
 * lets the launch session add its Node options and observe the started process.
 * createExecutionResult takes that process handler, attaches a filtered console, and folds the
 * long command line into a short placeholder. The launch session is built once per state and also
 * supplies the debug actions for the result.
 */
package com.intellij.lang.javascript.buildTools.npm.rc

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter
import com.intellij.javascript.nodejs.NodeStackTraceFilter
import com.intellij.javascript.nodejs.debug.NodeCommandLineOwner
import com.intellij.javascript.nodejs.execution.NodeBaseRunProfileState
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.execution.targetRunOptions
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationCompositeLaunchSession
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationExtensionsManager
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.lang.javascript.ConsoleCommandLineFolder
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter
import com.intellij.lang.javascript.modules.ConsoleProgress
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Path

open class NpmRunProfileState(
  private val configuration: NpmRunConfiguration,
  private val environment: ExecutionEnvironment,
) : NodeBaseRunProfileState, NodeCommandLineOwner {

  private val runSettings: NpmRunSettings = configuration.runSettings
  /**
   * Created once in the constructor, so the same session adds Node options in startProcess, sees
   * the created handler, and later provides runDebugActions.
   */
  private val launchSession: NodeRunConfigurationCompositeLaunchSession = NodeRunConfigurationExtensionsManager.getInstance()
    .createLaunchSession(configuration, environment)

  /**
   * Each filter is rooted at cwd, so relative paths in Node stack traces and TypeScript errors
   * resolve against the package.json directory.
   */
  private fun createConsole(processHandler: ProcessHandler, cwd: File): ConsoleView {
    return NodeCommandLineUtil.createConsole(processHandler, environment.project, false).also { console ->
      console.addMessageFilter(NodeStackTraceFilter(environment.project, cwd))
      console.addMessageFilter(NodeConsoleAdditionalFilter(environment.project, cwd))
      console.addMessageFilter(TypeScriptErrorConsoleFilter(environment.project, cwd))
    }
  }

  @Throws(ExecutionException::class)
  override fun startProcess(configurator: CommandLineDebugConfigurator?): ProcessHandler {
    val interpreter = runSettings.interpreterRef.resolveNotNull(environment.project)
    val targetRun = NodeTargetRun(interpreter, environment.project, configurator, targetRunOptions(null, configuration))

    // The callback restarts the whole run profile once the package manager reference becomes
    // valid; subclasses can change that through onNpmPackageBecomeValid.
    configureNodeTargetRun(targetRun, runSettings, environment, runWhenNpmPackageIsValid = {
      onNpmPackageBecomeValid()
    })

    // Extension Node options are added after the npm command is configured. onProcessCreated lets
    // the session hook the handler before startProcess returns it.
    launchSession.addNodeOptionsTo(targetRun)

    return targetRun.startProcess().also {
      launchSession.onProcessCreated(it)
    }
  }

  override fun createExecutionResult(processHandler: ProcessHandler): ExecutionResult {
    // Attaching this listener prints the exit code to the console when the process terminates.
    ProcessTerminatedListener.attach(processHandler)

    // cwd is the directory that holds package.json; File.parentFile is null when the path has no
    // parent part.
    return createConsole(processHandler, File(runSettings.packageJsonSystemDependentPath).parentFile).let { console ->
      console.attachToProcess(processHandler)
      foldCommandLine(console, processHandler)
      // This checks the raw command rather than getExecutionCommand, so only INSTALL runs get the
      // install progress display.
      if (runSettings.command == NpmCommand.INSTALL) {
        ConsoleProgress.install(console, processHandler)
      }
      DefaultExecutionResult(console, processHandler, *launchSession.runDebugActions.toTypedArray())
    }
  }

  protected open fun onNpmPackageBecomeValid() {
    ExecutionManager.getInstance(environment.project).restartRunProfile(environment)
  }

  override fun foldCommandLine(consoleView: ConsoleView, processHandler: ProcessHandler) {
    // A project-level reference is resolved to the actual package, so both the display name and
    // the yarn check see the real manager.
    val dereferencedPackageRef = NpmUtil.DESCRIPTOR.dereferenceIfProjectRef(environment.project, runSettings.packageManagerPackageRef)
    val commandLineFolder = ConsoleCommandLineFolder(NpmManager.getNpmPackagePresentableName(dereferencedPackageRef))

    val executionCommand = getExecutionCommand(runSettings)
    val isYarnPackageRef = NpmUtil.isYarnAlikePackageRef(dereferencedPackageRef)
    // The CLI option can be spelled differently for yarn-like managers, so the placeholder matches
    // what actually runs.
    commandLineFolder.addPlaceholderText(executionCommand.getCliOption(isYarnPackageRef))

    if (executionCommand == NpmCommand.RUN_SCRIPT) {
      commandLineFolder.addPlaceholderTexts(runSettings.scriptNames)
    }

    // Trimming, parsing and rejoining normalises the quoting; for example "  --watch  " becomes
    // "--watch". Blank arguments add no placeholder.
    val arguments = ParametersListUtil.parse(runSettings.arguments.trim())
    if (arguments.isNotEmpty()) {
      commandLineFolder.addPlaceholderText(ParametersListUtil.join(arguments))
    }

    commandLineFolder.foldCommandLine(consoleView, processHandler)
  }

  companion object {
    /**
     * Maps RUN_SCRIPT to TEST only when exactly one script named "test" is chosen. For example,
     * ["test"] gives TEST, while ["test", "lint"] or ["build"] stay RUN_SCRIPT; every other
     * command is returned unchanged.
     */
    private fun getExecutionCommand(runSettings: NpmRunSettings): NpmCommand {
      if (runSettings.command == NpmCommand.RUN_SCRIPT) {
        val scriptNames = runSettings.scriptNames
        if (scriptNames.size == 1 && "test" == scriptNames.firstOrNull()) {
          return NpmCommand.TEST
        }
      }
      return runSettings.command
    }

    /**
     * Unpacks the run settings, applies the same test mapping, and forwards everything to
     * configureCommandLine.
     */
    @Throws(ExecutionException::class)
    private fun configureNodeTargetRun(
      targetRun: NodeTargetRun,
      runSettings: NpmRunSettings,
      executionEnvironment: ExecutionEnvironment,
      runWhenNpmPackageIsValid: Runnable?,
    ) {
      val nodeOptions = runSettings.nodeOptions
      val npmPackageRef = runSettings.packageManagerPackageRef
      val packageJsonPath = runSettings.packageJsonSystemDependentPath
      val command = getExecutionCommand(runSettings)
      val scriptNames = runSettings.scriptNames
      val scriptArguments = runSettings.arguments
      val envData = runSettings.envData

      configureCommandLine(
        targetRun, nodeOptions,
        npmPackageRef, packageJsonPath,
        command, scriptNames, scriptArguments, envData,
        runWhenNpmPackageIsValid,
        executionEnvironment,
      )
    }

    @JvmStatic
    @JvmOverloads
    @Throws(ExecutionException::class)
    fun configureCommandLine(
      targetRun: NodeTargetRun,
      nodeOptions: String,
      npmPackageRef: NodePackageRef,
      packageJsonPath: String,
      command: NpmCommand,
      scriptNames: List<String>,
      scriptArguments: String,
      envData: EnvironmentVariablesData,
      onNpmPackageRefResolved: Runnable?,
      executionEnvironment: ExecutionEnvironment? = null,
    ) {
      // An unparsable path becomes an ExecutionException, so the failure is reported as a launch
      // error rather than escaping as a runtime exception.
      val packageJson = try {
        Path.of(packageJsonPath)
      } catch (e: InvalidPathException) {
        throw ExecutionException(e)
      }

      targetRun.envData = envData

      targetRun.addNodeOptionsWithExpandedMacros(false, nodeOptions)

      // Macros are expanded before parsing. For RUN_SCRIPT the script names come before the
      // arguments: scripts ["build"] with "--prod" give ["build", "--prod"]. For other commands
      // the script names are dropped.
      val args = ProgramParametersConfigurator.expandMacrosAndParseParameters(scriptArguments).let {
        if (command == NpmCommand.RUN_SCRIPT) {
          scriptNames + it
        }
        else {
          it
        }
      }
      // The package manager runs in the directory that holds package.json, and
      // onNpmPackageRefResolved is passed through unchanged.
      NpmUtil.configureNpmCommand(
        targetRun, npmPackageRef, packageJson.parent, command,
        args, onNpmPackageRefResolved,
      )
    }
  }
}
