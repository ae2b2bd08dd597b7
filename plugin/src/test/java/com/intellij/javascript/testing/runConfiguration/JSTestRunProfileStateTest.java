/*
 * Checks two outputs of AbstractJSTestRunProfileState through a minimal subclass, State:
 * getTestFilePaths and getTestNamePattern. getTestFilePaths gives the paths handed to the runner
 * as target values, and getTestNamePattern also has a folded form. The failed tests passed to the
 * constructor describe a rerun and take the place of the scope. targetValues prepares the
 * NodeTargetRun's command line before it reads any path values.
 */
package com.intellij.javascript.testing.runConfiguration;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.ThreeState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** What a JavaScript test run passes to its runner: the test paths on the target and the test name pattern. */
class JSTestRunProfileStateTest {
  private static final class State extends AbstractJSTestRunProfileState {
    State(List<JSTestCoordinates> failedTests) {
      super(failedTests);
    }

    @Override
    public ProcessHandler startProcess(CommandLineDebugConfigurator configurator) {
      throw new UnsupportedOperationException();
    }

    @Override
    public ExecutionResult createExecutionResult(ProcessHandler processHandler) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void foldCommandLine(ConsoleView consoleView, ProcessHandler processHandler) {
    }
  }

  private static NodeTargetRun targetRun() throws Exception {
    return new NodeTargetRun(new NodeJsLocalInterpreter("/usr/bin/node"), ProjectManager.getInstance().getDefaultProject(), null,
                             NodeTargetRun.createOptions(ThreeState.NO, List.of()));
  }

  private static List<String> targetValues(List<TargetValue<String>> values, NodeTargetRun run) throws Exception {
    // The target values are read only after this call, each through blockingGet with a zero
    // timeout.
    run.prepareCommandLine();
    List<String> result = new ArrayList<>();
    for (TargetValue<String> value : values) result.add(value.getTargetValue().blockingGet(0));
    return result;
  }

  @Test
  void aDirectoryScopeEndsWithTheTargetSeparatorAndFailedTestsReplaceTheScope(@TempDir Path dir) throws Exception {
    JsTestRunScope directory = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.DIRECTORY).testDirectoryPath(dir.toString()).build();
    NodeTargetRun run = targetRun();
    // A directory scope gives one path: dir followed by File.separator.
    assertEquals(List.of(dir + File.separator), targetValues(new State(List.of()).getTestFilePaths(directory, run), run));

    String failedFile = dir.resolve("a.test.js").toString();
    State rerun = new State(List.of(new JSTestCoordinates(failedFile, List.of("A", "x")),
                                    new JSTestCoordinates(failedFile, List.of("A", "y"))));
    NodeTargetRun rerunRun = targetRun();
    // Two failed tests in the same file give that file once, and the directory scope is ignored.
    assertEquals(List.of(failedFile), targetValues(rerun.getTestFilePaths(directory, rerunRun), rerunRun));
    JsTestRunScope all = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.ALL).build();
    // An ALL scope with no failed tests passes no paths.
    assertTrue(new State(List.of()).getTestFilePaths(all, targetRun()).isEmpty());
  }

  @Test
  void namePatternsMatchWholeTestsEscapedAndSuitesByTheirPrefix() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    State rerun = new State(List.of(new JSTestCoordinates("/p/a.test.js", List.of("A", "x.y")),
                                    new JSTestCoordinates("/p/b.test.js", List.of("B", "z"))));
    JsTestRunScope all = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.ALL).build();
    // The failed tests from both files form one anchored alternation, with dots escaped, even
    // though the scope is ALL.
    assertEquals("^(A x\\.y|B z)$", rerun.getTestNamePattern(project, all));
    // The folded form joins the first test's names with dots and marks the others with |...
    assertEquals("A.x.y|...", rerun.getTestNamePatternForFolding(all));

    JsTestRunScope suite = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.SUITE).testFilePath("/p/missing.test.js")
      .testNames(List.of("A")).build();
    // A suite is matched as a prefix: ^, the suite name and a space, with no $. This holds even
    // for a file that does not exist.
    assertEquals("^A ", new State(List.of()).getTestNamePattern(project, suite));
    // With no failed tests and an ALL scope there is no pattern.
    assertNull(new State(List.of()).getTestNamePattern(project, all));
  }
}
