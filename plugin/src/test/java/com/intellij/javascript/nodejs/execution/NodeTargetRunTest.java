/*
 * Exercises a Node run on the local target. The first case builds a command line around a
 * temporary script and starts real node. It collects standard output through a process listener
 * and compares the printed JSON with the expected option order and environment. Other cases check
 * four things: paths pass through unchanged on the local target, NODE_OPTIONS text is joined and
 * quoted, an interpreter with no way to start processes is refused in the constructor, and a run
 * profile state whose start fails rejects its promise with that same failure. Only the first case
 * needs a node binary at the fixed path, and it is skipped without one.
 */
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterType;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ThreeState;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** A Node run on the local target: the command line it builds, the process it starts and the path rules it rests on. */
class NodeTargetRunTest {
  /**
   * Fixed interpreter path used by every case; only the process-starting case checks that a file
   * exists there, the others only build values from it.
   */
  private static final String NODE = "/usr/bin/node";

  /**
   * The cases run against the default project instead of creating and disposing one of their own.
   */
  private static Project project() {
    return ProjectManager.getInstance().getDefaultProject();
  }

  @Test
  void aLocalRunStartsNodeWithItsOptionsAndReadsTheScriptOutput(@TempDir Path dir) throws Exception {
    // This is an assumption, not an assertion: without an executable at that path the case is
    // reported as skipped rather than failed.
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    // The space in the file name checks that the script path reaches node as a single argument.
    Path script = dir.resolve("print args.js");
    // The script prints one JSON line with the options node itself took (execArgv), the user
    // arguments after the script, and two environment variables, so the output shows where each
    // option ended up.
    Files.writeString(script, "console.log(JSON.stringify({execArgv: process.execArgv, argv: process.argv.slice(2), " +
                              "nodeOptions: process.env.NODE_OPTIONS, color: process.env.FORCE_COLOR}))\n");

    NodeTargetRun run = new NodeTargetRun(new NodeJsLocalInterpreter(NODE), project(), null,
                                          NodeTargetRun.createOptions(ThreeState.NO, List.of("--no-deprecation")));
    run.getCommandLineBuilder().addParameter(run.path(script.toString()));
    run.getCommandLineBuilder().addParameter("an argument");
    // Passed with false, the option lands on the command line ahead of the run's own options;
    // passed with true on the next line, it goes only to NODE_OPTIONS, as the expected JSON shows.
    run.addNodeOptions(false, TargetValue.fixed("--no-warnings"));
    run.addNodeOptions(true, TargetValue.fixed("--max-old-space-size=64"));

    // The handler carries its run, so getTargetRun finds this very run from it.
    ProcessHandler handler = run.startProcess();
    assertSame(run, NodeTargetRun.getTargetRun(handler));
    StringBuilder stdout = new StringBuilder();
    AtomicInteger exitCode = new AtomicInteger(-1);
    // processTerminated releases the latch; the await below bounds the wait at 30 seconds.
    CountDownLatch done = new CountDownLatch(1);
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        // Only standard output is kept, because stderr or system text would break the exact JSON
        // comparison.
        if (outputType == ProcessOutputTypes.STDOUT) stdout.append(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        exitCode.set(event.getExitCode());
        done.countDown();
      }
    });
    // The listener is attached before startNotify, so no output or termination event is delivered
    // before it can record it.
    handler.startNotify();
    assertTrue(done.await(30, TimeUnit.SECONDS), "node did not end");

    // Exit code 0 shows the script ran; the JSON also expects FORCE_COLOR to be "true", although
    // the test itself sets no environment.
    assertEquals(0, exitCode.get());
    // options of the run come first on the command line, the added ones before them; environment-only ones go to NODE_OPTIONS
    assertEquals("{\"execArgv\":[\"--no-warnings\",\"--no-deprecation\"],\"argv\":[\"an argument\"]," +
                 "\"nodeOptions\":\"--max-old-space-size=64\",\"color\":\"true\"}", stdout.toString().trim());
  }

  @Test
  void localPathsStayAsTheyAreOnTheLocalTarget(@TempDir Path dir) throws Exception {
    // An empty file is enough, since only its path is used.
    Path file = Files.writeString(dir.resolve("main.js"), "", StandardCharsets.UTF_8);
    NodeTargetRun run = new NodeTargetRun(new NodeJsLocalInterpreter(NODE), project(), null,
                                          NodeTargetRun.createOptions(ThreeState.NO, List.of()));
    // The returned TargetValue has its local side at once; its target side is read only after
    // prepareCommandLine below.
    TargetValue<String> path = run.path(file.toString());
    assertEquals(file.toString(), path.getLocalValue().blockingGet(0));
    assertEquals(file.toString(), run.convertLocalPathToTarget(file.toString()).blockingGet(0));
    // A target path converts back to the same text even when no such file exists, because on the
    // local target both paths coincide.
    assertEquals("/some/where/x.js", run.convertTargetPathToLocalPath("/some/where/x.js"));

    run.prepareCommandLine();
    // the folder of the file is uploaded as it is, so the file keeps its path on the target
    assertEquals(file.toString(), path.getTargetValue().blockingGet(0));
  }

  @Test
  void nodeOptionsAreJoinedAfterTheInheritedOnesAndQuotedWhereTheyHoldASpace() {
    // With no inherited text only the options are joined; "--title=my app" holds a space, so it is
    // wrapped in double quotes.
    assertEquals("--a \"--title=my app\"", NodeTargetRun.Companion.formatNodeOptions(null, List.of("--a", "--title=my app")));
    // Inherited text comes first, separated from the new options by one space.
    assertEquals("--inherited --b", NodeTargetRun.Companion.formatNodeOptions("--inherited", List.of("--b")));
    // Inherited text with an empty option list is rejected with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> NodeTargetRun.Companion.formatNodeOptions("--x", List.of()));
  }

  @Test
  void anInterpreterThatCannotRunProcessesRefusesTheRun() {
    // Only the abstract members are implemented, with fixed names and null answers; the
    // interpreter adds no way to start processes, and the constructor below is expected to refuse
    // it.
    NodeJsInterpreter notRunnable = new NodeJsInterpreter() {
      @Override
      public String getReferenceName() {
        return "nowhere";
      }

      @Override
      public String getPresentableName() {
        return "nowhere";
      }

      @Override
      public Ref<SemVer> getCachedVersion() {
        return null;
      }

      @Override
      public void fetchVersion(NullableConsumer<? super SemVer> consumer) {
      }

      @Override
      public String validate(Project project) {
        return null;
      }

      @Override
      public NodeJsInterpreterType<? extends NodeJsInterpreter> getType() {
        return null;
      }
    };
    // The constructor itself throws, and the message is checked to contain the interpreter's
    // reference name "nowhere".
    ExecutionException e = assertThrows(ExecutionException.class, () -> new NodeTargetRun(
      notRunnable, project(), null, NodeTargetRun.createOptions(ThreeState.NO, List.of())));
    assertTrue(e.getMessage().contains("nowhere"), e.getMessage());
  }

  @Test
  void aStateThatFailsToStartRejectsItsExecutionWithTheError() {
    ExecutionException failure = new ExecutionException("no node here");
    // startProcess always throws, and createExecutionResult raises AssertionError, so reaching it
    // after a failed start fails the test.
    NodeBaseRunProfileState state = new NodeBaseRunProfileState() {
      @Override
      public ProcessHandler startProcess(com.intellij.javascript.debugger.CommandLineDebugConfigurator configurator) throws ExecutionException {
        throw failure;
      }

      @Override
      public com.intellij.execution.ExecutionResult createExecutionResult(ProcessHandler processHandler) {
        throw new AssertionError("never started");
      }
    };
    // execute returns a promise; blockingGet reports its rejection as
    // java.util.concurrent.ExecutionException, whose cause must be the exact object startProcess
    // threw.
    java.util.concurrent.ExecutionException e = assertThrows(java.util.concurrent.ExecutionException.class,
                                                             () -> state.execute(null).blockingGet(10, TimeUnit.SECONDS));
    assertSame(failure, e.getCause());
  }
}
