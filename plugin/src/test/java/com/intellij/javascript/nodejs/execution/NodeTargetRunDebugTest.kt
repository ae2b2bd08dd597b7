package com.intellij.javascript.nodejs.execution

import com.intellij.javascript.nodejs.debug.NodeDebugCommandLineConfigurator
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.ThreeState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A Node run started for debugging: the inspector option on the debug port and the port's binding. */
class NodeTargetRunDebugTest {
  @Test
  fun aDebugRunPutsTheInspectorOptionForItsPortBeforeTheScriptAndBindsThePort() {
    val interpreter = NodeJsLocalInterpreter("/usr/bin/node")
    val configurator = NodeDebugCommandLineConfigurator.new(9231, interpreter) as NodeDebugCommandLineConfigurator
    // the user's own inspect flag decides the protocol and gives way to the one on the debug port
    val run = NodeTargetRun(interpreter, ProjectManager.getInstance().defaultProject, configurator,
                            NodeTargetRun.createOptions(ThreeState.NO, listOf("--inspect=1", "--trace-warnings")))
    run.commandLineBuilder.addParameter("main.js")
    run.prepareCommandLine()

    val parameters = run.commandLineBuilder.parameters.map { it.targetValue.blockingGet(0) }
    assertEquals(listOf("--trace-warnings", "--inspect-brk=9231", "main.js"), parameters)
    assertTrue(configurator.shouldUseInspectorProtocol())
    // on this machine the target port is the local one
    assertEquals(9231, configurator.debugPortBinding!!.localValue.blockingGet(0))
    // no port, no debugging
    assertNull(NodeDebugCommandLineConfigurator.new(-1, interpreter))
  }
}
