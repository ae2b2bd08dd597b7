/*
 * Starts a project-wide language server as a Node.js script through a NodeTargetRun, and maps file
 * paths between the IDE and that target. startServerProcess accepts only local or WSL
 * interpreters. It resolves the server script from the package descriptor, launches it with
 * --stdio and UTF-8, and then stores the target. getFilePath, findLocalFileByPath and
 * createInitializationOptions all read that stored target, so path translation depends on a prior
 * successful start. When a conversion throws IllegalArgumentException, the error is logged and the
 * untranslated path is used.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions
import com.intellij.javascript.nodejs.execution.ProcessWithCmdLine
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.ProjectWideLspServerDescriptor
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

/**
 * Base descriptor for JS framework LSP servers that run as a Node.js package in `--stdio` mode,
 * translating file paths between the local machine and the Node.js target.
 */
@ApiStatus.Experimental
abstract class JSFrameworkLspServerDescriptor(
  project: Project,
  packageDescriptor: LspServerPackageDescriptor,
  presentableName: @Nls String,
) : ProjectWideLspServerDescriptor(project, presentableName) {
  /**
   * These overrides switch off LSP go-to-definition and leave completion and diagnostics support
   * unset.
   */
  override val lspGoToDefinitionSupport: Boolean = false
  override val lspCompletionSupport = null
  override val lspDiagnosticsSupport = null

  private val relativeScriptPath: String = packageDescriptor.packageRelativePath
  private val serverPackage: TypeScriptPackageName = packageDescriptor.serverPackage

  /**
   * Stays null until startServerProcess has launched a process; getFilePath then treats null as
   * "no translation".
   */
  private var nodeTarget: NodeTargetRun? = null

  /**
   * Always throws, because the process is started through startServerProcess and its Node.js
   * target instead.
   */
  final override fun createCommandLine(): GeneralCommandLine {
    throw RuntimeException()
  }

  @Throws(ExecutionException::class)
  open fun startServerProcess(): OSProcessHandler {
    val nodeInterpreter = NodeJsInterpreterManager.getInstance(project).interpreter
    // A null interpreter also passes both negative checks, so having no interpreter fails here
    // too, before anything is built.
    if (nodeInterpreter !is NodeJsLocalInterpreter && nodeInterpreter !is WslNodeInterpreter) {
      throw ExecutionException(JavaScriptBundle.message("lsp.interpreter.error"))
    }
    // A null path means the server package could not be located; the error message names the
    // package.
    val executable = getLspServerExecutablePath(serverPackage, relativeScriptPath)
                     ?: throw ExecutionException(JavaScriptBundle.message("lsp.executable.error", serverPackage.name))

    val nodeTarget = NodeTargetRun(nodeInterpreter, project, null, NodeTargetRunOptions.of(false))
    val commandLineBuilder: TargetedCommandLineBuilder = nodeTarget.commandLineBuilder
    // The script path goes through the target's own path mapping, so that it resolves where
    // Node.js actually runs.
    commandLineBuilder.addParameter(nodeTarget.path(executable))
    commandLineBuilder.addParameter("--stdio")
    commandLineBuilder.setCharset(Charsets.UTF_8)

    LOG.info(
      "Starting " + this::class.java.getName() + " LSP server. "
      + "Node.js version " + nodeInterpreter.cachedVersion + ", path: " + nodeInterpreter.presentableName
    )
    val processWithCmd: ProcessWithCmdLine = nodeTarget.startProcessEx()
    // Assigned only after startProcessEx returns, so a start that throws leaves any earlier target
    // in place.
    this.nodeTarget = nodeTarget
    return processWithCmd.processHandler as OSProcessHandler
  }

  override fun getFilePath(file: VirtualFile): String {
    return try {
      // Before a start, nodeTarget is null and the local path is sent unchanged.
      nodeTarget?.convertLocalPathToTargetPath(file.path) ?: super.getFilePath(file)
    } catch (e: IllegalArgumentException) {
      LOG.error(e)
      super.getFilePath(file)
    }
  }

  override fun findLocalFileByPath(path: String): VirtualFile? {
    return try {
      // Requires startServerProcess to have run, since the target is dereferenced without a null
      // check. On a conversion error, the server's path is looked up as given.
      super.findLocalFileByPath(nodeTarget!!.convertTargetPathToLocalPath(path))
    } catch (e: IllegalArgumentException) {
      LOG.error(e)
      super.findLocalFileByPath(path)
    }
  }

  open fun createInitializationOptions(): Any {
    // Initialization options passed to the server: the TypeScript service directory as seen by the target
    class State(val typescriptPath: String?)

    // The directory is computed under a read action and then mapped to the target, so the server
    // receives a path that is valid on its side.
    val tsPath = runReadAction { getTypeScriptServiceDirectory(project) }
    return State(nodeTarget!!.convertLocalPathToTargetPath(tsPath))
  }
}
