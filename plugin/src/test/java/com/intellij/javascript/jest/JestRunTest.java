/*
 * Runs real Jest through the registered Jest configuration type and checks the exit code and the
 * summary line that Jest prints. The test installs jest@29 with npm into a temporary directory and
 * writes a suite with one passing and one failing test. It points a configuration at a fixed node
 * binary and at the installed package. Then it runs the configuration twice, first scoped to the
 * file and then scoped to one named test, reusing the same settings builder. The run helper starts
 * each run's process, collects its text and blocks until it ends.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** A Jest run from the registered configuration type: the Jest package from npm runs a real test file. */
class JestRunTest {
  /**
   * The test is skipped, not failed, when no executable node exists at this fixed path.
   */
  private static final String NODE = "/usr/bin/node";

  /** Runs the configuration's state to its end; the exit code and everything Jest printed. */
  private static String run(JestRunConfiguration configuration, int[] exitCode) throws Exception {
    // The state is built for the default run executor from an environment whose run profile is the
    // configuration itself.
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    RunProfileState state = configuration.getState(executor, new ExecutionEnvironmentBuilder(configuration.getProject(), executor)
      .runProfile(configuration).build());
    // An anonymous ProgramRunner with no overrides is passed just so the state can be executed,
    // and only the process handler of the result is used.
    ProcessHandler handler = state.execute(executor, new ProgramRunner() { }).getProcessHandler();
    // Collects text of every output type, so stdout, stderr and system messages all end up in the
    // returned string.
    StringBuilder output = new StringBuilder();
    // Completed with the exit code when the process terminates, which lets the caller block on a
    // plain future.
    CompletableFuture<Integer> done = new CompletableFuture<>();
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        output.append(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        done.complete(event.getExitCode());
      }
    });
    // The listener is attached before startNotify, so text that arrives right after start still
    // reaches the buffer.
    handler.startNotify();
    // The exit code goes out through the one-element array, because the return value is the
    // output. A run that exceeds 120 seconds throws a TimeoutException and fails the test.
    exitCode[0] = done.get(120, TimeUnit.SECONDS);
    return output.toString();
  }

  @Test
  void jestRunsTheTestFileAndATestScopeRunsOnlyTheNamedTest(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    // npm's combined output goes to npm.log in the test directory rather than into the test
    // output.
    Process npm = new ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "jest@29").directory(dir.toFile())
      .redirectErrorStream(true).redirectOutput(dir.resolve("npm.log").toFile()).start();
    // Fails if npm has not finished within 300 seconds or exits with a non-zero code.
    assertTrue(npm.waitFor(300, TimeUnit.SECONDS) && npm.exitValue() == 0, "npm install jest failed");
    // The suite "math" holds "adds", which passes, and "fails", which fails, so the two runs can
    // be told apart by their counts.
    Path testFile = Files.writeString(dir.resolve("sum.test.js"),
      "describe('math', () => {\n  test('adds', () => expect(1 + 1).toBe(2));\n  test('fails', () => expect(1 + 1).toBe(3));\n});\n");

    Project project = ProjectManager.getInstance().getDefaultProject();
    JestRunConfiguration configuration =
      (JestRunConfiguration)JestConfigurationType.getInstance().getConfigurationFactories()[0].createTemplateConfiguration(project);
    // The builder is kept in a variable so the second run changes only the scope and the names,
    // and keeps the interpreter, package, directory and --ci.
    JestRunSettings.Builder settings = configuration.getRunSettings().toBuilder()
      .setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(NODE)))
      .setJestPackage(new NodePackage(dir.resolve("node_modules/jest").toString()))
      .setWorkingDir(dir.toString()).setJestOptions("--ci")
      .setScopeKind(JestScopeKind.TEST_FILE).setTestFilePath(testFile.toString());
    configuration.setRunSettings(settings.build());
    // Throws if the settings are incomplete, so a bad setup fails here rather than inside the run.
    configuration.checkConfiguration();

    int[] exitCode = new int[1];
    String all = run(configuration, exitCode);
    // Jest exits with 1 when any test fails. The output is passed as the failure message to make a
    // broken run readable.
    assertEquals(1, exitCode[0], all);
    assertTrue(all.contains("Tests:       1 failed, 1 passed, 2 total"), all);

    // the names from the suite down, as a pattern of the whole name: the failing test is skipped
    configuration.setRunSettings(settings.setScopeKind(JestScopeKind.TEST).setTestNames(List.of("math", "adds")).build());
    String one = run(configuration, exitCode);
    // Only "adds" ran and passed, so the exit code is 0 and "fails" counts as skipped rather than
    // failed.
    assertEquals(0, exitCode[0], one);
    assertTrue(one.contains("Tests:       1 skipped, 1 passed, 2 total"), one);
  }
}
