/*
 * Starts Node.js debugging: mayUseWip picks debug flags from the interpreter version and reports
 * whether the inspector protocol is used, and createProcessHandler picks a handler from those
 * flags. createDebugProcess builds either a V8 NodeJsDebugProcess or a NodeChromeDebugProcess over
 * a WipRemoteVmConnection, then opens the connection to the socket address. Each builder creates
 * the debug process before opening its connection, and getDebugAddress supplies the address,
 * falling back to a free loopback port.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.GuiUtils
import com.intellij.util.net.loopbackSocketAddress
import com.intellij.util.text.SemVer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipRemoteVmConnection
import io.netty.bootstrap.Bootstrap
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.jvm.JvmOverloads
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.v8.createV8VmBootstrap

/**
 * Matched against stderr text on the WIP path; when it appears and there are no child VMs, the
 * connection is detached and closed.
 */
private val SESSION_FINISHED_MESSAGE = "Waiting for the debugger to disconnect..."

fun createNodeJsDebugProcess(socketAddress: InetSocketAddress,
                             session: XDebugSession,
                             executionResult: ExecutionResult?,
                             fileFinder: DebuggableFileFinder): XDebugProcess {
  // The connection is handed to the debug process before open is called, with break on first line
  // always on.
  val result = createRemoteConnection()
  val debugProcess = NodeJsDebugProcess(session, result, fileFinder, true, executionResult)
  result.open(socketAddress)
  return debugProcess
}

internal fun getDebugAddress(configuration: NodeDebugRunConfiguration): InetSocketAddress {
  // A configured address wins; null falls back to a loopback port, and failure to find one becomes
  // an ExecutionException.
  return configuration.debugAddress ?: findAvailablePortOnLocalhost()
}

@JvmOverloads
fun createRemoteConnection(debugLogFileSuffix: String = ""): RemoteVmConnection<Vm> {
  return object : RemoteVmConnection<Vm>() {
    override fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<Vm>): Bootstrap {
      // debugEventListener comes from RemoteVmConnection; the log suffix is passed through and is
      // empty by default.
      return createV8VmBootstrap(vmResult, debugEventListener, debugLogFileSuffix)
    }
  }
}

private fun findAvailablePortOnLocalhost() : InetSocketAddress {
  try {
    return loopbackSocketAddress()
  }
  catch (e: IOException) {
    throw ExecutionException("Cannot find available port", e)
  }
}

fun createDebugProcess(configuration: NodeJSDebuggableConfiguration,
                       socketAddress: InetSocketAddress,
                       session: XDebugSession,
                       executionResult: ExecutionResult?,
                       isBreakOnFirstLine: Boolean): JavaScriptDebugProcess<*> {
  val params = (configuration as? CommonProgramRunConfigurationParameters)?.programParameters
  // This is a substring test, so --inspect-brk or --inspect=9229 in the program parameters also
  // forces WIP; a configuration without program parameters gives null and does not force it.
  val forceUseWip = params?.contains("--inspect") == true
  val fileFinder = configuration.createFileFinder(session.project)
  return createDebugProcess(forceUseWip, socketAddress, session, fileFinder, executionResult, isBreakOnFirstLine)
}

private fun createDebugProcess(forceUseWip: Boolean,
                               socketAddress: InetSocketAddress, session: XDebugSession,
                               fileFinder: DebuggableFileFinder,
                               executionResult: ExecutionResult?,
                               isBreakOnFirstLine: Boolean): JavaScriptDebugProcess<*> {
  // Without forced WIP, and when NodeCommandLineUtil rejects the handler, the V8 connection path
  // is used.
  if (!forceUseWip && !NodeCommandLineUtil.shouldUseWipConnection(executionResult?.processHandler)) {
    val connection = createRemoteConnection()
    val debugProcess = NodeJsDebugProcess(session, connection, fileFinder, isBreakOnFirstLine, executionResult)

    connection.open(socketAddress)

    return debugProcess
  }

  val connection = WipRemoteVmConnection()
  val debugProcess: JavaScriptDebugProcess<*>
  debugProcess = NodeChromeDebugProcess(isBreakOnFirstLine, session, fileFinder, connection, executionResult)
  val processHandler = executionResult?.processHandler
  // If the process has not reported its start yet, the connection opens on startNotified; a null
  // handler or an already started process opens it at once.
  if (processHandler != null && !processHandler.isStartNotified) {
    processHandler.addProcessListener(object : ProcessAdapter() {
      override fun startNotified(event: ProcessEvent?) {
        connection.open(socketAddress)
      }
    })
  }
  else {
    connection.open(socketAddress)
  }

  processHandler?.addProcessListener(object : ProcessAdapter() {
    override fun onTextAvailable(event: ProcessEvent?, outputType: Key<*>?) {
      if (outputType == ProcessOutputTypes.STDERR) {
        // Closes only when the main VM has no child VMs, so a session still debugging child
        // processes stays connected.
        if (event?.text?.contains(SESSION_FINISHED_MESSAGE) == true) {
          val childVms = debugProcess.mainVm?.childVMs
          if (childVms == null || childVms.isEmpty()) {
            connection.detachAndClose()
          }
        }
      }
    }
  })

  return debugProcess
}

fun mayUseWip(commandLineToConfigure: GeneralCommandLine, debugPort: Int, interpreter: NodeJsInterpreter?): Promise<Boolean> {
  // Remote interpreters are treated as 7.0.0 without a version query; with the registry flag off
  // or no interpreter, 6.0.0 is assumed, which selects the legacy flags.
  val versionPromise = if (Registry.`is`("js.debugger.node.use.inspect", true) && interpreter != null) {
    if (interpreter is NodeJsRemoteInterpreter) Promises.resolvedPromise(SemVer("7.0.0", 7, 0, 0)) else interpreter.provideCachedVersionOrFetch()
  }
  else {
    Promises.resolvedPromise(SemVer("6.0.0", 6, 0, 0))
  }

  // Success and failure are both passed to uiPromise through GuiUtils.invokeLaterIfNeeded with the
  // default modality, so it settles on the UI thread before the flags below are chosen.
  val uiPromise = AsyncPromise<SemVer?>()
  versionPromise.done { version ->
    GuiUtils.invokeLaterIfNeeded({ uiPromise.setResult(version) }, ModalityState.defaultModalityState())
  }
  versionPromise.rejected {
    GuiUtils.invokeLaterIfNeeded({ uiPromise.setError(it) }, ModalityState.defaultModalityState())
  }

  return uiPromise.then { version ->
    if (version != null && version.major < 7) {
      NodeCommandLineUtil.addDebugParameters(commandLineToConfigure, debugPort)
      false
    }
    else {
      // Remote interpreters bind the inspector to all interfaces; local ones pass only the port.
      val address = if (interpreter is NodeJsRemoteInterpreter) "0.0.0.0:$debugPort" else "$debugPort"
      // For example, 7.4 gives --inspect=port plus --debug-brk, while 7.6, 8.0 or a null version
      // give --inspect-brk=port; both branches return true.
      if (version != null && version.major <= 7 && version.minor < 6) {
        commandLineToConfigure.addParameter("--inspect=$address")
        commandLineToConfigure.addParameter("--debug-brk")
      }
      else {
        commandLineToConfigure.addParameter("--inspect-brk=$address")
      }
      true
    }
  }
}

fun createProcessHandler(commandLine: GeneralCommandLine): ProcessHandler {
  commandLine.withCharset(Charsets.UTF_8)
  // Any parameter starting with --inspect, as added by mayUseWip, selects the skipping handler;
  // otherwise a killable colored handler is used.
  val inspectParameter = commandLine.parametersList.list.firstOrNull { it.startsWith("--inspect") }
  return if (inspectParameter != null) NodeCommandLineUtil.createSkippingProcessHandler(commandLine) else KillableColoredProcessHandler(commandLine, true)
}
