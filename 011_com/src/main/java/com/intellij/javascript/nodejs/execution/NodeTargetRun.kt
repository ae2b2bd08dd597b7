/*
 * Builds and starts a Node.js process on a run target, which may be the local machine or a
 * prepared environment such as a container, using the targets API. A NodeTargetRun collects node
 * options, file uploads and port bindings into a TargetEnvironmentRequest and a
 * TargetedCommandLineBuilder. Values that depend on the prepared environment are handed out as
 * deferred target values or promises chained on environmentPromise. prepareCommandLine adds Yarn
 * PnP and pnpm wiring, places node options as CLI parameters or in NODE_OPTIONS, prepares the
 * environment, uploads queued files and waits for dependent continuations before building the
 * command line. startProcessEx then creates the process and a handler tagged with the run, so
 * getTargetRun can find it later.
 */
package com.intellij.javascript.nodejs.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.Platform
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.LocalPtyOptions
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.ResolvedPortBinding
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironment.LocalPortBinding
import com.intellij.execution.target.TargetEnvironment.TargetPath
import com.intellij.execution.target.TargetEnvironment.TargetPortBinding
import com.intellij.execution.target.TargetEnvironment.UploadRoot
import com.intellij.execution.target.TargetEnvironment.UploadableVolume
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetProgressIndicatorAdapter
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.local.LocalTargetEnvironment
import com.intellij.execution.target.targetType
import com.intellij.execution.target.value.DeferredLocalTargetValue
import com.intellij.execution.target.value.DeferredTargetValue
import com.intellij.execution.target.value.TargetEnvironmentFunctions
import com.intellij.execution.target.value.TargetValue
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterTargetRunSetup
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager
import com.intellij.javascript.nodejs.library.yarn.YarnPnpNodePackage
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.javascript.nodejs.npm.NpmNodePackage
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.javascript.nodejs.reference.NodePathManager
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.LangCoreBundle
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.PathUtil
import com.intellij.util.ThreeState
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.BaseDataReader
import com.intellij.util.io.BaseOutputReader
import com.intellij.util.io.isDirectory
import com.pty4j.PtyProcess

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeoutException
import java.util.function.UnaryOperator

import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.io.path.relativeTo

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Construction can throw ExecutionException because the default interpreterRunSetup is created by
 * the interpreter from the project and options; the request and builder below both derive from
 * that setup.
 */
class NodeTargetRun @JvmOverloads @Throws(ExecutionException::class) constructor(
  val interpreter: NodeJsInterpreter,
  val project: Project,
  private val configurator: CommandLineDebugConfigurator?,
  val options: Options,
  private val interpreterRunSetup: NodeInterpreterTargetRunSetup = interpreter.createTargetRunSetup(project, options),
) {
  /**
   * Shared with interpreterRunSetup, so upload volumes and port bindings added here are the ones
   * that setup prepares.
   */
  val request: TargetEnvironmentRequest = interpreterRunSetup.request
  /**
   * Falls back to an empty indicator when no progress indicator is active on the calling thread,
   * so environment preparation and process creation always get a non-null indicator.
   */
  private val progress: ProgressIndicator = EmptyProgressIndicator.notNullize(ProgressManager.getInstance().progressIndicator)
  val commandLineBuilder = TargetedCommandLineBuilder(request).apply {
    setCharset(StandardCharsets.UTF_8)
  }
  /**
   * Completed once, in provideEnvironment, with the prepared environment and its indicator; every
   * deferred path, port and path conversion chains on it.
   */
  private val environmentPromise = AsyncPromise<Pair<TargetEnvironment, TargetProgressIndicator>>()
  /**
   * Continuations registered by path and the port-binding methods; provideEnvironment blocks on
   * each so their values are resolved before the command line is built.
   */
  private val dependingOnEnvironmentPromise = mutableListOf<Promise<Unit>>()
  /**
   * Filled by the requestUploadIntoTarget continuations when environmentPromise is resolved, then
   * consumed by the upload loop in provideEnvironment.
   */
  private val uploads = mutableListOf<Upload>()
  /**
   * Yarn PnP packages registered through withRequiredNodePackage; a non-empty list enables the
   * Yarn wrapping check and only the first entry is consulted there.
   */
  private val myRequiredNodePackages = mutableListOf<YarnPnpNodePackage>()

  /**
   * @see [com.intellij.javascript.nodejs.library.yarn.pnp.YarnPnpManager]
   * @see [NodeTargetRun.withRequiredNodePackage]
   */
  var enableWrappingWithYarnNode: Boolean? = null

  /**
   * Guards configureNodeOptionsCli so options.nodeOptions enter the command line at most once.
   */
  private var nodeOptionsCliConfigured: Boolean = false
  /**
   * Maps an original local directory to the temporary copy made by copyIfNeeded; used to translate
   * paths in both directions.
   */
  private val copiedUploadVolumes = mutableMapOf<Path, Path>()
  /**
   * Entries keep insertion order; prepareCommandLine decides per entry whether it becomes a CLI
   * parameter or part of NODE_OPTIONS.
   */
  private val nodeOptions: MutableList<Pair<TargetValue<String>, Boolean>> = mutableListOf() // first is TargetValue<String>, second is passThroughEnvironmentVariable

  /**
   * Passed to interpreterRunSetup.configureEnvironment during prepareCommandLine, so it must be
   * set before that call.
   */
  var envData: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT

  @Deprecated(
    message = "Use enableWrappingWithYarnNode instead",
    replaceWith = ReplaceWith("enableWrappingWithYarnNode ?: true")
  )
  /**
   * When false, Yarn wrapping is off regardless of enableWrappingWithYarnNode.
   */
  var enableWrappingWithYarnPnpNode: Boolean = true

  init {
    // At construction the builder has no parameters yet, so options placed here come before any
    // parameters callers add later.
    if (options.configureNodeOptionsCliImmediately) {
      configureNodeOptionsCli()
    }
  }

  /**
   * With a debug configurator, beforeBaseConfiguring decides how the options are placed; without
   * one they are appended to the parameters unchanged.
   */
  private fun configureNodeOptionsCli() {
    if (!nodeOptionsCliConfigured) {
      nodeOptionsCliConfigured = true
      if (configurator != null) {
        configurator.beforeBaseConfiguring(this, options.nodeOptions)
      }
      else {
        commandLineBuilder.addParameters(options.nodeOptions)
      }
    }
  }

  @Throws(ExecutionException::class)
  fun startProcess(): ProcessHandler {
    return startProcessEx().processHandler
  }

  @Throws(ExecutionException::class)
  fun prepareCommandLine(): Pair<TargetedCommandLine, TargetEnvironment> {
    configureYarnPnp()
    configurator?.afterBaseConfiguring(this)
    configureNodePathForPnpm()
    // With no exe path set, options not flagged env-only are inserted at index 0, ahead of
    // existing parameters such as the script, and env-only ones go to NODE_OPTIONS. Example:
    // [(--inspect, false), (--max-old-space-size=4096, true)] yields parameters starting with
    // --inspect and NODE_OPTIONS ending in --max-old-space-size=4096.
    if (!isExePathDefined()) {
      val nodeOptionsAsCliParameters = nodeOptions.filter { !it.second }.map { it.first }
      commandLineBuilder.addParametersAt(0, nodeOptionsAsCliParameters)
      passNodeOptionsThroughEnvironmentVariable(nodeOptions.filter { it.second }.map { it.first })
    }
    else {
      // When an exe path is set or not yet resolved (see isExePathDefined), the parameter list is
      // left alone and every option goes through NODE_OPTIONS.
      passNodeOptionsThroughEnvironmentVariable(nodeOptions.map { it.first })
    }
    interpreterRunSetup.configureCommandLine(this)
    // The same adapter is passed to provideEnvironment, so the continuations see the cancellation
    // state of this preparation.
    val targetProgressIndicator = TargetProgressIndicatorAdapter(progress)
    val environment = try {
      // provideEnvironment runs inside the try, so failures in uploads or dependent continuations
      // are also reported as ExecutionException.
      request.prepareEnvironment(targetProgressIndicator).also {
        provideEnvironment(it, targetProgressIndicator)
      }
    }
    catch (e: ProcessCanceledException) {
      // Cancellation is rethrown unchanged rather than being turned into an execution error.
      throw e
    }
    catch (e: Exception) {
      throw ExecutionException(
        JavaScriptBundle.message("node.execution.failed.to.prepare.target.environment.error", e.localizedMessage), e)
    }
    // Runs after preparation, so the interpreter's environment variables and the colour variables
    // are added once the environment exists.
    setupEnvironment()
    return Pair(commandLineBuilder.build(), environment)
  }

  private fun configureNodePathForPnpm() {
    val projectNpmPackageRef = NpmManager.getInstance(project).packageRef
    if (NpmUtil.isPnpmPackageRef(projectNpmPackageRef)) {
      val mainScriptPath = try {
        // blockingGet(0) only yields an already resolved value; an unresolved or failing value is
        // caught and gives null, which skips the step.
        PathUtil.toSystemIndependentName(commandLineBuilder.parameters.firstOrNull()?.localValue?.blockingGet(0))
      }
      catch (e: Exception) {
        null
      }
      if (mainScriptPath != null &&
          mainScriptPath.contains("/node_modules/") &&
          !mainScriptPath.contains("/node_modules/.pnpm/") &&
          !mainScriptPath.contains("/node_modules/.bin/")
      ) {
        LocalFileSystem.getInstance().findFileByPath(mainScriptPath)?.let { file ->
          file.canonicalFile?.takeIf { it != file }?.path?.let { canonicalPath ->
            val ind = canonicalPath.indexOf("/node_modules/.pnpm/")
            if (ind > 0) { // -1 => not found; 0 => node packages in the root of a drive
              val s = canonicalPath.substring(0, ind) + "/node_modules/.pnpm/node_modules"
              NodePathManager.appendNodePath(this, s)
            }
          }
        }
      }
    }
  }

  @Throws(ExecutionException::class)
  fun startProcessEx(): ProcessWithCmdLine {
    val (commandLine, environment) = prepareCommandLine()
    val process = environment.createProcess(commandLine, progress)
    val processHandler = interpreterRunSetup.createProcessHandler(this, process, commandLine, environment)
    processHandler.putUserData(TARGET_RUN_KEY, this)
    return ProcessWithCmdLine(processHandler, commandLine, environment)
  }

  /**
   * When wrapping applies, the run is configured with the project's yarn package and the "node"
   * argument; a missing yarn setup raises YarnPackageNotConfiguredException.
   */
  private fun configureYarnPnp() {
    if (shouldWrapWithYarnNodeCommand()) {
      val yarnPkg = getRequiredYarnPkg()
      NpmNodePackage.configureNpmPackage(this, yarnPkg, "node")
    }
  }

  /**
   * Returns the yarn-like package configured for the project and interpreter; any other package
   * manager, or no resolved package, ends in the exception.
   */
  private fun getRequiredYarnPkg(): NodePackage {
    val npmManager = NpmManager.getInstance(project)
    if (NpmUtil.isYarnAlikePackageRef(npmManager.packageRef)) {
      npmManager.getPackage(interpreter)?.let {
        return it
      }
    }
    throw NpmManager.YarnPackageNotConfiguredException(project)
  }

  /**
   * Decision order: the deprecated flag set to false means no; an explicit
   * enableWrappingWithYarnNode wins next; no required PnP packages and no PnP files means no;
   * otherwise the result is whether the project's package manager is yarn-like, which is also
   * passed to the first required package.
   */
  private fun shouldWrapWithYarnNodeCommand(): Boolean {
    if (!enableWrappingWithYarnPnpNode) return false

    // Copied into a local val so the smart cast to non-null works on the mutable property.
    val enableWrappingWithYarnNode = enableWrappingWithYarnNode
    if (enableWrappingWithYarnNode != null) return enableWrappingWithYarnNode

    if (myRequiredNodePackages.isEmpty() && YarnPnpManager.getInstance(project).pnpFiles.isEmpty()) return false

    val projectNpmPackageRef = NpmManager.getInstance(project).packageRef
    val yarn = NpmUtil.isYarnAlikePackageRef(projectNpmPackageRef)
    ContainerUtil.getFirstItem(myRequiredNodePackages)?.requireYarnPackageManager(project, yarn, false)
    return yarn
  }

  fun withRequiredNodePackage(requiredNodePackage: NodePackage) {
    // Only YarnPnpNodePackage instances are kept; other packages are ignored and do not affect
    // Yarn wrapping.
    if (requiredNodePackage is YarnPnpNodePackage) {
      myRequiredNodePackages.add(requiredNodePackage)
    }
  }

  private fun setupEnvironment() {
    interpreterRunSetup.configureEnvironment(commandLineBuilder, envData)
    // The colour-forcing variables are meant for output without a terminal, so they are skipped
    // when ptyOptions are set.
    if (commandLineBuilder.ptyOptions != null) {
      return
    }
    nonTtyColorEnvironmentVariables().forEach { (key, value) ->
      commandLineBuilder.addEnvironmentVariable(key, value)
    }
  }

  /**
   * Registers the local file or directory for upload and returns its target path as a deferred
   * value; it must be called before prepareCommandLine for the upload to happen.
   */
  fun path(localPath: String): TargetValue<String> {
    return requestUploadIntoTarget(localPath)
  }

  /**
   * A path covered by the interpreter's path mapper becomes a fixed remote path with no upload.
   * Otherwise the directory, or the file's parent, is matched against existing upload roots, or a
   * new temporary root is added, and the target path is computed once the environment is ready.
   * Example: /p/src/a.js under root /p gives relative path src/a.js resolved in that volume.
   */
  private fun requestUploadIntoTarget(uploadPathString: String): TargetValue<String> {
    val uploadPath = Paths.get(FileUtil.toSystemDependentName(uploadPathString))
    val isDir = uploadPath.isDirectory()
    val localRootPath = when {
      isDir -> uploadPath
      else -> uploadPath.parent ?: Paths.get(".")
    }
    interpreterRunSetup.pathMapper?.let { pathMapper ->
      if (pathMapper.canReplaceLocal(uploadPath.toString())) {
        return TargetValue.fixed(pathMapper.convertToRemote(uploadPath.toString()))
      }
    }

    // If this directory was copied to a temporary location earlier, the lookup uses the copy,
    // because the upload root was registered with the copy.
    val pathToSearchUploadRoot = convertLocalPathToCopied(localRootPath)
    val (uploadRoot, pathToRoot) = TargetEnvironmentFunctions.getUploadRootForLocalPath(request, pathToSearchUploadRoot)
                                   ?: createUploadRoot(localRootPath).also { request.uploadVolumes += it } to "."
    val result = DeferredTargetValue(uploadPathString)
    dependingOnEnvironmentPromise += environmentPromise.then { (environment, targetProgressIndicator) ->
      if (targetProgressIndicator.isCanceled || targetProgressIndicator.isStopped) {
        // On cancellation or stop, the value is left unresolved and nothing is queued for upload.
        result.stopProceeding()
        return@then
      }
      // getValue sits outside the try, so a missing volume fails this continuation and surfaces
      // through the blockingGet in provideEnvironment.
      val volume = environment.uploadVolumes.getValue(uploadRoot)
      try {
        val relativePath = when {
          isDir -> pathToRoot
          else -> {
            val fileName = uploadPath.fileName.toString()
            when (pathToRoot) {
              "." -> fileName
              else -> joinPath(pathToRoot, fileName)
            }
          }
        }
        val resolvedTargetPath = volume.resolveTargetPath(relativePath)
        // The upload itself is deferred; provideEnvironment performs the queued uploads after all
        // continuations ran.
        uploads += Upload(volume, relativePath)
        result.resolve(resolvedTargetPath)
      }
      catch (t: Throwable) {
        LOG.warn(t)
        // Reports the failure on the shared indicator and fails the value, so anyone waiting on it
        // sees the exception.
        targetProgressIndicator.stopWithErrorMessage(
          LangCoreBundle.message("progress.message.failed.to.resolve.0.1", volume.localRoot, t.localizedMessage)
        )
        result.resolveFailure(t)
      }
    }
    return result
  }

  private fun joinPath(vararg segments: String): String {
    // Uses the target platform's separator, not the local one, because the result is resolved on
    // the target. Example: ("src", "a.js") on a Unix target gives "src/a.js".
    return segments.joinTo(StringBuilder(), separator = request.targetPlatform.platform.fileSeparator.toString()).toString()
  }

  private fun createUploadRoot(localRootPath: Path): UploadRoot {
    val copyToTmp = copyIfNeeded(localRootPath)
    // The target location of the new root is a temporary one chosen by the environment.
    return UploadRoot(copyToTmp, TargetPath.Temporary())
  }

  private fun copyIfNeeded(originalDir: Path): Path {
    if (shouldCopyToTmp(originalDir)) {
      // The temporary directory name derives from the path, e.g. "/Applications/My App" gives the
      // prefix "Applications-My-App". The copy is recorded in copiedUploadVolumes and deleted when
      // the process terminates.
      val name = originalDir.toString().trimStart('/').replace('/', '-').replace('\\', '-').replace(' ', '-')
      val tempUploadDir = FileUtil.createTempDirectory(name, null)
      FileUtil.copyDirContent(originalDir.toFile(), tempUploadDir)
      copiedUploadVolumes[originalDir] = tempUploadDir.toPath()
      commandLineBuilder.addFileToDeleteOnTermination(tempUploadDir)
      return tempUploadDir.toPath()
    }
    return originalDir
  }

  private fun shouldCopyToTmp(path: Path): Boolean {
    // Copying applies only on macOS, for paths under /Applications/, when the registry key does
    // not mark that folder as shared, and only for Docker or Docker Compose targets; a null target
    // type id gives false.
    return SystemInfo.isMac &&
           path.toString().startsWith("/Applications/") &&
           !Registry.`is`("nodejs.docker.mac.Applications.is.shared", false) &&
           request.configuration?.targetType?.id.let { it == "docker" || it == "docker-compose" }
  }

  /**
   * The returned promise resolves with the binding once the environment is prepared, fails if the
   * environment has no entry for it, and stays pending on cancellation.
   */
  fun localPortBinding(localPort: Int): Promise<ResolvedPortBinding> {
    val localPortBinding = LocalPortBinding(localPort, null)
    request.localPortBindings += localPortBinding
    val result = AsyncPromise<ResolvedPortBinding>()
    dependingOnEnvironmentPromise += environmentPromise.then { (environment, targetProgressIndicator) ->
      if (targetProgressIndicator.isCanceled || targetProgressIndicator.isStopped) {
        return@then
      }
      val resolvedPortBinding = environment.localPortBindings[localPortBinding]
      if (resolvedPortBinding != null) {
        result.setResult(resolvedPortBinding)
      }
      else {
        result.setError("Local port binding \"$localPortBinding\" cannot be found")
      }
    }
    return result
  }

  /**
   * The target value's local side resolves to the local port the environment maps the target port
   * to; on cancellation it stays unresolved.
   */
  fun targetPortBinding(targetPort: Int): TargetValue<Int> {
    val binding = TargetPortBinding(null, targetPort)
    request.targetPortBindings += binding
    val result = DeferredLocalTargetValue(targetPort)
    dependingOnEnvironmentPromise += environmentPromise.then { (environment, targetProgressIndicator) ->
      if (targetProgressIndicator.isCanceled || targetProgressIndicator.isStopped) {
        return@then
      }
      val localPort = environment.targetPortBindings[binding]
      result.resolve(localPort)
    }
    return result
  }

  /**
   * Resolving environmentPromise runs the queued continuations, which fill uploads. The uploads
   * then run grouped per volume, and finally each dependent continuation is awaited with a zero
   * timeout, which throws if one failed or is still pending.
   */
  private fun provideEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator) {
    val application = ApplicationManager.getApplication()
    // The assertion only logs; it flags preparation of a non-local environment with pending
    // uploads on the dispatch thread outside unit tests.
    LOG.assertTrue(environment is LocalTargetEnvironment ||
                   uploads.isEmpty() || !application.isDispatchThread || application.isUnitTestMode,
                   "Preparation of environment shouldn't be performed on EDT."
    )
    environmentPromise.setResult(environment to targetProgressIndicator)
    uploads.asSequence()
      .sortedBy { it.relativePath.length }
      .groupBy({ it.volume }, { it.relativePath })
      .forEach { (volume, relativePaths) ->
        relativePaths.distinct().forEach { volume.upload(it, targetProgressIndicator) }
      }
    dependingOnEnvironmentPromise.forEach {
      it.blockingGet(0)
    }
  }

  /**
   * Creates a terminal process handler for PTY processes and a colored process handler otherwise.
   */
  fun createProcessHandlerByDefault(process: Process,
                                    commandLine: TargetedCommandLine,
                                    environment: TargetEnvironment): KillableProcessHandler {
    // The handler kind is chosen by the runtime type of the process.
    if (process is PtyProcess) {
      return createTerminalProcessHandler(process, commandLine, environment)
    }
    else {
      return createKillableColoredProcessHandler(process, commandLine, environment)
    }
  }

  private fun createTerminalProcessHandler(process: PtyProcess,
                                           commandLine: TargetedCommandLine,
                                           environment: TargetEnvironment): KillableProcessHandler {
    // The filter may return null to drop a chunk, which then never reaches listeners.
    val messagesFilter: UnaryOperator<String?> = configurator?.createMessagesFilter() ?: UnaryOperator.identity()
    return object : KillableProcessHandler(process,
                                           commandLine.getCommandPresentation(environment),
                                           commandLine.charset,
                                           commandLineBuilder.filesToDeleteOnTermination) {
      override fun notifyTextAvailable(text: String, outputType: Key<*>) {
        val newText = messagesFilter.apply(text)
        if (newText != null) {
          super.notifyTextAvailable(newText, outputType)
        }
      }

      override fun readerOptions(): BaseOutputReader.Options {
        // Caller-supplied processReaderOptions override the default terminal PTY reader options.
        return this@NodeTargetRun.options.processReaderOptions ?: BaseOutputReader.Options.forTerminalPtyProcess()
      }
    }
  }

  private fun createKillableColoredProcessHandler(process: Process,
                                                  commandLine: TargetedCommandLine,
                                                  environment: TargetEnvironment): KillableColoredProcessHandler {
    val messagesFilter: UnaryOperator<String?> = configurator?.createMessagesFilter() ?: UnaryOperator.identity()
    return object : KillableColoredProcessHandler(process,
                                                  commandLine.getCommandPresentation(environment),
                                                  commandLine.charset,
                                                  commandLineBuilder.filesToDeleteOnTermination) {
      override fun coloredTextAvailable(text: String, attributes: Key<*>) {
        val newText = messagesFilter.apply(text)
        if (newText != null) {
          super.coloredTextAvailable(newText, attributes)
        }
      }

      override fun readerOptions(): BaseOutputReader.Options {
        // Caller-supplied processReaderOptions override the default blocking reader policy.
        return this@NodeTargetRun.options.processReaderOptions ?: blockingReaderOptions()
      }
    }
  }

  private fun blockingReaderOptions(): BaseOutputReader.Options {
    return object : BaseOutputReader.Options() {
      override fun policy(): BaseDataReader.SleepingPolicy = BaseDataReader.SleepingPolicy.BLOCKING
    }
  }

  /**
   * Unlike path, this registers no upload: a local interpreter or a relative path returns the
   * input unchanged, a mapped path becomes its remote form, and any other path must already lie
   * under a registered upload root. The result resolves only after environmentPromise completes.
   */
  fun convertLocalPathToTarget(localPath: String): Promise<String> {
    if (interpreter is NodeJsLocalInterpreter) {
      return TargetValue.fixed(localPath).targetValue
    }
    var localPathAsPath = Path.of(FileUtil.toSystemDependentName(localPath))
    if (!localPathAsPath.isAbsolute) return TargetValue.fixed(localPath).targetValue
    interpreterRunSetup.pathMapper?.let { pathMapper ->
      if (pathMapper.canReplaceLocal(localPathAsPath.toString())) {
        return TargetValue.fixed(pathMapper.convertToRemote(localPathAsPath.toString())).targetValue
      }
    }

    localPathAsPath = convertLocalPathToCopied(localPathAsPath)

    val isDir = localPathAsPath.isDirectory()
    val localRootPath = when {
      isDir -> localPathAsPath
      else -> localPathAsPath.parent ?: Paths.get(".")
    }
    val (uploadRoot, pathToRoot) = TargetEnvironmentFunctions.getUploadRootForLocalPath(request, localRootPath)
                                   ?: error("No upload root registered for " + localRootPath) // something is completely broken
    val result = DeferredTargetValue(localPath)
    // This continuation is not added to dependingOnEnvironmentPromise, so provideEnvironment does
    // not wait for it, and a failure only fails the returned value.
    environmentPromise.then { (environment, _) ->
      val volume = environment.uploadVolumes.getValue(uploadRoot)
      try {
        val relativePath = when {
          isDir -> pathToRoot
          else -> {
            val fileName = localPathAsPath.fileName.toString()
            when (pathToRoot) {
              "." -> fileName
              else -> joinPath(pathToRoot, fileName)
            }
          }
        }
        val resolvedTargetPath = volume.resolveTargetPath(relativePath)
        result.resolve(resolvedTargetPath)
      }
      catch (t: Throwable) {
        LOG.warn(t)
        result.resolveFailure(t)
      }
    }
    return result.targetValue
  }

  /**
   * Moves a path inside a copied directory to the same place in its temporary copy, using the
   * longest matching original. Example: /Applications/X copied to /tmp/Applications-X1 turns
   * /Applications/X/lib/a.js into /tmp/Applications-X1/lib/a.js; unmatched paths come back
   * unchanged.
   */
  private fun convertLocalPathToCopied(localPath: Path): Path {
    val entry = findCopiedVolumeEntry(localPath) { it.key }
    return entry
             ?.let { (local, copied) ->
               val relativePath = localPath.relativeTo(local)
               copied.resolve(relativePath)
             }
           ?: localPath
  }

  /**
   * Inverse of convertLocalPathToCopied: a path inside a temporary copy is moved back under its
   * original directory.
   */
  private fun convertCopiedToLocal(copiedPath: String): String {
    val path = Path.of(copiedPath)
    val entry = findCopiedVolumeEntry(path) { it.value }
    return entry
             ?.let { (local, copied) ->
               val relativePath = Path.of(copiedPath).relativeTo(copied)
               local.resolve(relativePath).toString()
             }
           ?: copiedPath
  }

  /**
   * Path.startsWith compares whole name elements, so /a/bc does not match /a/b; the strict length
   * comparison keeps the earlier entry when two candidates have equal length.
   */
  private fun findCopiedVolumeEntry(path: Path, pathSelector: (Map.Entry<Path, Path>) -> Path): Map.Entry<Path, Path>? {
    var closestCopiedUploadVolume: Map.Entry<Path, Path>? = null
    for (copiedUploadVolume in copiedUploadVolumes.entries) {
      val pathToCompare = pathSelector(copiedUploadVolume)
      if (path.startsWith(pathToCompare) && (closestCopiedUploadVolume == null ||
                                             pathSelector(closestCopiedUploadVolume).toString().length < pathToCompare.toString().length)
      ) {
        closestCopiedUploadVolume = copiedUploadVolume
      }
    }
    return closestCopiedUploadVolume
  }

  /**
   * Local interpreters and relative Unix paths pass through unchanged and mapped paths use the
   * path mapper. Otherwise the first upload root whose target root prefixes the path gives the
   * local root, and temporary copies are mapped back to originals. Example: target root /tmp/up,
   * path /tmp/up/src/a.js and local root /p give /p/src/a.js.
   */
  fun convertTargetPathToLocal(targetPath: String): Promise<String> {
    if (interpreter is NodeJsLocalInterpreter) {
      return TargetValue.fixed(targetPath).targetValue
    }
    // Only Unix targets treat a path without a leading slash as relative; other platforms always
    // continue.
    if (request.targetPlatform.platform == Platform.UNIX && !targetPath.startsWith("/")) {
      return TargetValue.fixed(targetPath).targetValue
    }
    interpreterRunSetup.pathMapper?.let { pathMapper ->
      if (pathMapper.canReplaceRemote(targetPath)) {
        return TargetValue.fixed(pathMapper.convertToLocal(targetPath)).targetValue
      }
    }
    val result = AsyncPromise<String>()
    environmentPromise.then { (environment, _) ->
      for (uploadRoot in request.uploadVolumes) {
        val volume = environment.uploadVolumes.getValue(uploadRoot)
        if (targetPath.startsWith(volume.targetRoot)) {
          // The prefix test is on plain strings, and trimStart drops the separator left after
          // removing the target root.
          val relativeTargetPath = FileUtil.toSystemDependentName(targetPath.substring(volume.targetRoot.length)).trimStart(File.separatorChar)
          val localPath = joinPaths(uploadRoot.localRootPath.toString(), relativeTargetPath, TargetPlatform.CURRENT.platform)
          result.setResult(convertCopiedToLocal(localPath))
          return@then
        }
      }
      result.setError("Cannot find upload root for target path: $targetPath")
    }
    return result
  }

  @Throws(IllegalArgumentException::class)
  fun convertTargetPathToLocalPath(targetPath: String): String {
    try {
      // blockingGet(0) succeeds only after the environment is prepared; otherwise the timeout
      // becomes IllegalArgumentException, as does a failed conversion.
      return convertTargetPathToLocal(targetPath).blockingGet(0)!!
    }
    catch (e: TimeoutException) {
      throw IllegalArgumentException("(Unexpected timeout) Cannot covert target path '$targetPath' to local", e)
    }
    catch (e: java.util.concurrent.ExecutionException) {
      throw IllegalArgumentException("Cannot covert target path '$targetPath' to local", e)
    }
  }

  private fun joinPaths(basePath: String, relativePath: String, platform: Platform): String {
    val fileSeparator = platform.fileSeparator
    // The trailing separator is removed so it is not doubled. Example: ("/p/", "src/a.js", UNIX)
    // gives "/p/src/a.js".
    return FileUtil.toSystemDependentName(basePath.removeSuffix(fileSeparator.toString()) + fileSeparator + relativePath, fileSeparator)
  }

  fun addNodeOptionsWithExpandedMacros(passThroughEnvironmentVariableOnly: Boolean, nodeOptions: String) {
    // Macros are expanded and the string is split into separate parameters as on a command line,
    // each kept as a fixed value.
    val expanded = ProgramParametersConfigurator.expandMacrosAndParseParameters(nodeOptions.trim()).map { TargetValue.fixed(it) }
    addNodeOptions(passThroughEnvironmentVariableOnly, expanded)
  }

  fun addNodeOptions(passThroughEnvironmentVariableOnly: Boolean, vararg nodeOptionsToAdd: TargetValue<String>) {
    addNodeOptions(passThroughEnvironmentVariableOnly, nodeOptionsToAdd.toList())
  }

  private fun addNodeOptions(passThroughEnvironmentVariableOnly: Boolean, nodeOptionsToAdd: List<TargetValue<String>>) {
    // Options only take effect if added before prepareCommandLine, which is where they are placed.
    nodeOptions.addAll(nodeOptionsToAdd.map { it to passThroughEnvironmentVariableOnly })
  }

  private fun passNodeOptionsThroughEnvironmentVariable(nodeOptions: List<TargetValue<String>>) {
    if (nodeOptions.isNotEmpty()) {
      // Any NODE_OPTIONS value already set on the builder is kept and extended; the composite is
      // evaluated lazily, with element 0 as the previous value (possibly empty) and the rest as
      // the new options.
      val prevNodeOptionsEnvValue: TargetValue<String> = commandLineBuilder.getEnvironmentVariable(NODE_OPTIONS) ?: TargetValue.empty()
      commandLineBuilder.addEnvironmentVariable(
        NODE_OPTIONS,
        TargetValue.composite(listOf(prevNodeOptionsEnvValue) + nodeOptions) {
          val list = it.toList()
          formatNodeOptions(list[0], list.subList(1, list.size))
        }
      )
    }
  }

  /**
   * Returns false only when the exe path's local value has already resolved to null; an
   * unresolved, failed or non-null value counts as defined.
   */
  fun isExePathDefined(): Boolean {
    val promise = this.commandLineBuilder.exePath.localValue
    if (promise.state == Promise.State.SUCCEEDED) {
      try {
        return promise.blockingGet(0) != null
      }
      catch (_: Exception) {
        // ignored
      }
    }
    return true
  }

  @Deprecated("Set NodeTargetRun.envData directly", replaceWith = ReplaceWith("targetRun.envData = myEnvData"))
  fun configureEnvironment(envData: EnvironmentVariablesData) {
    // Same as assigning envData directly; the value is read during prepareCommandLine.
    this.envData = envData
  }

  /**
   * One queued upload: a path relative to the volume's local root.
   */
  private class Upload(val volume: UploadableVolume, val relativePath: String)
  data class BuiltinVolume(val localPath: Path, val targetPath: String)

  /**
   * A non-null ptyOptions selects PTY setup and suppresses the colour variables;
   * processReaderOptions overrides reader defaults for both handler kinds.
   */
  class Options(
    val ptyOptions: LocalPtyOptions?,
    val nodeOptions: List<String>,
    val configureNodeOptionsCliImmediately: Boolean,
    val processReaderOptions: BaseOutputReader.Options?,
    val runConfiguration: RunConfigurationBase<*>?
  )

  companion object {
    private val LOG = logger<NodeTargetRun>()
    private const val NODE_OPTIONS = "NODE_OPTIONS"
    /**
     * Key under which startProcessEx attaches the run to its process handler.
     */
    private val TARGET_RUN_KEY: Key<NodeTargetRun> = Key.create(NodeTargetRun::class.java.simpleName)

    @JvmStatic
    fun shouldEnableRemoteDevelopmentUsingTargetsApi(): Boolean {
      return Registry.`is`("nodejs.remote.development.using.targets.api")
    }

    @Deprecated("Unused", level = DeprecationLevel.ERROR, replaceWith = ReplaceWith("true"))
    @ApiStatus.ScheduledForRemoval
    @JvmStatic
    fun shouldExecuteRunConfigurationsUsingTargetsApi(interpreter: NodeJsInterpreter): Boolean {
      return true
    }

    /**
     * Delegates with configureNodeOptionsCliImmediately set to true and no reader options.
     */
    @JvmStatic
    fun createOptions(usePtyWithTerminalConsole: ThreeState, nodeOptions: List<String>): Options {
      return createOptions(usePtyWithTerminalConsole, nodeOptions, null)
    }

    @JvmStatic
    fun createOptions(usePtyWithTerminalConsole: ThreeState,
                      nodeOptions: List<String>,
                      processReaderOptions: BaseOutputReader.Options? = null): Options {
      return createOptions(usePtyWithTerminalConsole, nodeOptions, true, processReaderOptions)
    }

    @JvmStatic
    fun createOptionsForTestConsole(nodeOptions: List<String>,
                                    configureNodeOptionsCliImmediately: Boolean,
                                    runConfiguration: RunConfigurationBase<*>): Options = createOptions(
      ThreeState.fromBoolean(!SystemInfo.isWindows
                             && Registry.`is`("nodejs.test.run.configurations.use.terminal.console", false)),
      nodeOptions, configureNodeOptionsCliImmediately, null, runConfiguration)

    @JvmStatic
    fun createOptions(usePtyWithTerminalConsole: ThreeState,
                      nodeOptions: List<String>,
                      configureNodeOptionsCliImmediately: Boolean,
                      processReaderOptions: BaseOutputReader.Options? = null,
                      runConfiguration: RunConfigurationBase<*>? = null): Options {
      // YES always uses a PTY, UNSURE follows the "nodejs.console.use.terminal" key (default
      // true), and NO never does; the PTY gets 120 initial columns, no console mode, no Cygwin
      // launch and the platform's WinConPty default.
      if (usePtyWithTerminalConsole == ThreeState.YES
          || (usePtyWithTerminalConsole == ThreeState.UNSURE && Registry.`is`("nodejs.console.use.terminal", true))
      ) {
        val options = LocalPtyOptions.DEFAULT.builder()
          .consoleMode(false)
          .useCygwinLaunch(false)
          .initialColumns(120)
          .useWinConPty(LocalPtyOptions.shouldUseWinConPty())
          .build()
        return Options(options, nodeOptions, configureNodeOptionsCliImmediately, processReaderOptions, runConfiguration)
      }
      return Options(null, nodeOptions, configureNodeOptionsCliImmediately, processReaderOptions, runConfiguration)
    }

    /**
     * Variables that ask common Node tools to emit coloured output even without a terminal.
     */
    private fun nonTtyColorEnvironmentVariables(): Map<String, String> = mapOf(
      "DEBUG_COLORS" to "true",
      "COLORTERM" to "true",
      "FORCE_COLOR" to "true",
      "npm_config_color" to "always",
      "MOCHA_COLORS" to "1"
    )

    @JvmStatic
    fun getTargetRun(processHandler: ProcessHandler): NodeTargetRun {
      // Throws NullPointerException for a handler not created by startProcessEx.
      return processHandler.getUserData(TARGET_RUN_KEY)!!
    }

    fun formatNodeOptions(prevNodeOptionsEnvValue: String?, nodeOptions: List<String>): String {
      // Example: previous "--foo" and options ["--a", "--title=my app"] give --foo --a "--title=my
      // app"; an empty options list fails the check with IllegalStateException, and a null or
      // empty previous value yields the options alone.
      check(nodeOptions.isNotEmpty())
      // options containing spaces are quoted so that they stay a single option
      val nodeOptionsStr = nodeOptions.joinToString(separator = " ") { if (it.contains(' ')) "\"" + it + "\"" else it }
      return if (prevNodeOptionsEnvValue.isNullOrEmpty()) nodeOptionsStr else "$prevNodeOptionsEnvValue $nodeOptionsStr"
    }
  }
}
