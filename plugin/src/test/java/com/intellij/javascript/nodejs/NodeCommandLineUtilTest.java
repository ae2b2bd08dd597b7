/*
 * Checks how a Node command line is prepared for debugging. indexOfInspectOption locates the
 * inspector flag in a list of options. addNodeOptionsForDebugging copies the user's options onto a
 * GeneralCommandLine and appends one debug flag that carries the requested port.
 * shouldUseInspectorProtocol then reads back which protocol the finished line uses. Each case
 * builds a fresh GeneralCommandLine, so parameters never carry over from one case to the next.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NodeCommandLineUtilTest {

  @Test
  void findsTheInspectOptionOfANodeCommandLine() {
    // The result is a position, not a yes or no: --inspect=9229 sits after --harmony, so the
    // answer is 1.
    assertEquals(1, NodeCommandLineUtil.indexOfInspectOption(List.of("--harmony", "--inspect=9229")));
    // A bare --inspect-brk with no port still counts, and at the front of the list it gives 0.
    assertEquals(0, NodeCommandLineUtil.indexOfInspectOption(List.of("--inspect-brk", "app.js")));
    // neither the legacy debug flags nor a look-alike count
    assertEquals(-1, NodeCommandLineUtil.indexOfInspectOption(List.of("--debug=5858", "--inspect-port=9229", "--inspector")));
  }

  @Test
  void debugOptionsFollowTheInterpreterAndTheUsersFlags() throws Exception {
    // An Electron binary is taken to speak the inspector protocol without asking its version.
    NodeJsLocalInterpreter electron = new NodeJsLocalInterpreter("/opt/app/electron");
    GeneralCommandLine commandLine = new GeneralCommandLine("node");
    // The fourth argument true selects the break-on-start variant, so --inspect-brk=9230 is
    // appended after the user's --harmony; with the last argument false nothing further is added.
    NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, List.of("--harmony"), 9230, true, electron, false);
    assertEquals(List.of("--harmony", "--inspect-brk=9230"), commandLine.getParametersList().getList());
    assertTrue(NodeCommandLineUtil.shouldUseInspectorProtocol(commandLine));

    // The user's own flag decides the protocol, whatever the version; its port is replaced.
    NodeJsLocalInterpreter node = new NodeJsLocalInterpreter("/nonexistent/bin/node");
    GeneralCommandLine userInspect = new GeneralCommandLine("node");
    NodeCommandLineUtil.addNodeOptionsForDebugging(userInspect, List.of("--inspect=1", "--max-old-space-size=64"), 9231, false, node, false);
    // The user's --inspect=1 is taken out of its place and added last with port 9231, while the
    // other option keeps its order.
    assertEquals(List.of("--max-old-space-size=64", "--inspect=9231"), userInspect.getParametersList().getList());
    GeneralCommandLine userDebug = new GeneralCommandLine("node");
    NodeCommandLineUtil.addNodeOptionsForDebugging(userDebug, List.of("--debug=5858"), 9232, true, electron, true);
    // The legacy --debug flag overrides Electron's inspector default: with break and the last
    // argument true it becomes --debug-brk=9232, followed by --expose_debug_as=v8debug.
    assertEquals(List.of("--debug-brk=9232", "--expose_debug_as=v8debug"), userDebug.getParametersList().getList());
    assertFalse(NodeCommandLineUtil.shouldUseInspectorProtocol(userDebug));

    // Port -1: no debugging, the options stay as the user wrote them.
    GeneralCommandLine noDebug = new GeneralCommandLine("node");
    NodeCommandLineUtil.addNodeOptionsForDebugging(noDebug, List.of("--debug=5858"), -1, true, node, true);
    // Once the port is -1, neither the break argument nor the last argument adds anything.
    assertEquals(List.of("--debug=5858"), noDebug.getParametersList().getList());
    assertFalse(NodeCommandLineUtil.shouldUseInspectorProtocol(noDebug));
  }
}
