/*
 * Checks how a Node.js debug run is set up. mayUseWip appends debug flags for port 9229 to a
 * command line and resolves to whether the inspector protocol is used. The flags depend on whether
 * the interpreter is local, remote or absent, and for a local one on its version.
 * createDebugProcess then picks NodeChromeDebugProcess or NodeJsDebugProcess from the
 * configuration's program parameters.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.util.NullableConsumer
import com.intellij.util.text.SemVer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** Starting a Node.js debug session: the interpreter's version picks the debug flags of the command line. */
class ToolsNodeDebugProgramRunnerTest {
  /**
   * Reports the same version whether cached or fetched, so the result does not depend on which one
   * mayUseWip reads; getType throws, so any use of it fails the test.
   */
  private fun local(version: SemVer): NodeJsInterpreter = object : NodeJsInterpreter() {
    override fun getReferenceName() = "node"
    override fun getPresentableName() = "node"
    override fun getCachedVersion(): Ref<SemVer> = Ref.create(version)
    override fun fetchVersion(consumer: NullableConsumer<in SemVer>) = consumer.consume(version)
    override fun validate(project: Project?): String? = null
    override fun getType(): NodeJsInterpreterType<out NodeJsInterpreter> = throw UnsupportedOperationException()
  }

  /**
   * Runs mayUseWip on an empty command line and pairs its result with the parameters it added; the
   * five-second wait and the non-null assertion make a hang or a null result fail.
   */
  private fun flags(interpreter: NodeJsInterpreter?): Pair<Boolean, List<String>> {
    val commandLine = GeneralCommandLine()
    val useWip = mayUseWip(commandLine, 9229, interpreter).blockingGet(5, TimeUnit.SECONDS)!!
    return useWip to commandLine.parametersList.list
  }

  @Test
  fun nodeSevenBeforeSixUsesInspectWithDebugBrkAndLaterNodeUsesInspectBrk() {
    // For 7.4.0, stopping at the first line comes from a separate --debug-brk next to
    // --inspect=9229. From 7.6.0 on, the single --inspect-brk=9229 does both, so the switch lies
    // after 7.4.0 and no later than 7.6.0.
    assertEquals(true to listOf("--inspect=9229", "--debug-brk"), flags(local(SemVer("7.4.0", 7, 4, 0))))
    assertEquals(true to listOf("--inspect-brk=9229"), flags(local(SemVer("7.6.0", 7, 6, 0))))
    assertEquals(true to listOf("--inspect-brk=9229"), flags(local(SemVer("8.1.0", 8, 1, 0))))
  }

  @Test
  fun aRemoteInterpreterListensOnAllInterfaces() {
    val remote = object : NodeJsRemoteInterpreter() {
      override fun getReferenceName() = "remote"
      override fun getPresentableName() = "remote"
      // There is no cached version and fetchVersion throws, so the remote path must choose its
      // flags without knowing the version.
      override fun getCachedVersion(): Ref<SemVer>? = null
      override fun fetchVersion(consumer: NullableConsumer<in SemVer>) = throw AssertionError("a remote interpreter is not asked")
      override fun validate(project: Project?): String? = null
      override fun getType(): NodeJsInterpreterType<out NodeJsInterpreter> = throw UnsupportedOperationException()
    }
    assertEquals(true to listOf("--inspect=0.0.0.0:9229", "--debug-brk"), flags(remote))
  }

  @Test
  fun withoutAnInterpreterTheLegacyDebugFlagsAreUsed() {
    val (useWip, parameters) = flags(null)
    assertFalse(useWip)
    // Passing the parameter list as the message shows the actual flags when the assertion fails.
    assertTrue(parameters.none { it.startsWith("--inspect") }, parameters.toString())
    assertTrue(parameters.contains("--debug-brk=9229"), parameters.toString())
  }

  /**
   * Only the program parameters hold state here. Working directory and environment are empty, and
   * the project's getService throws, so createDebugProcess must choose a process without calling
   * project services.
   */
  private class Configuration(private var parameters: String?) : NodeJSDebuggableConfiguration, CommonProgramRunConfigurationParameters {
    override fun createDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult?,
                                    environment: ExecutionEnvironment): XDebugProcess = throw UnsupportedOperationException()
    private val project = object : Project {
      override fun <T> getService(serviceClass: Class<T>): T = throw UnsupportedOperationException()
    }
    override fun getProject(): Project = project
    override fun setProgramParameters(value: String?) { parameters = value }
    override fun getProgramParameters(): String? = parameters
    override fun setWorkingDirectory(value: String?) {}
    override fun getWorkingDirectory(): String? = null
    override fun setEnvs(envs: MutableMap<String, String>) {}
    override fun getEnvs(): MutableMap<String, String> = mutableMapOf()
    override fun setPassParentEnvs(passParentEnvs: Boolean) {}
    override fun isPassParentEnvs() = true
  }

  @Test
  fun anInspectProgramParameterForcesTheWipDebugProcess() {
    val configuration = Configuration("--inspect-brk=9229 app.js")
    val session = object : XDebugSession {
      override fun getProject(): Project = configuration.project
    }
    val address = InetSocketAddress("127.0.0.1", 9229)
    assertInstanceOf(NodeChromeDebugProcess::class.java, createDebugProcess(configuration, address, session, null, true))
    // Changing the parameters on the same configuration changes the outcome, so the choice is read
    // from the parameters at each call, not kept from the first one.
    configuration.programParameters = "app.js"
    assertInstanceOf(NodeJsDebugProcess::class.java, createDebugProcess(configuration, address, session, null, true))
  }
}
