/*
 * Runs Vitest run configurations through node at NODE and checks the command line, environment,
 * working directory and console output; tests that start node are skipped when it is missing. Most
 * tests use the package from fakeVitest, whose launcher prints its arguments, the scope variable,
 * cwd and GREETING as one JSON line. run starts the process, collects stdout until it ends and
 * parses that line. One test installs vitest 3 with npm and reads the TeamCity service messages
 * its reporter writes. The rest check how VitestWatchProvider edits the options string, and how
 * settings are saved, read back and checked.
 */
package com.intellij.javascript.testing.vitest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.javascript.nodejs.execution.NodeBaseRunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.javascript.testing.runScope.JsTestRunScopeKind;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** A Vitest run: the node command line its configuration builds (run on a stand-in vitest package) and the scope rules. */
class VitestRunTest {
  /**
   * Only the tests that start node check that this file is executable.
   */
  private static final String NODE = "/usr/bin/node";

  private static Project project() {
    return ProjectManager.getInstance().getDefaultProject();
  }

  /** A vitest package whose launcher prints what it was started with. */
  private static NodePackage fakeVitest(Path dir) throws Exception {
    // The bin entry in package.json names vitest.mjs as the launcher; slice(2) drops node and the
    // script path, leaving only the arguments the configuration added.
    Path pkg = Files.createDirectories(dir.resolve("node_modules/vitest"));
    Files.writeString(pkg.resolve("package.json"), "{\"name\": \"vitest\", \"bin\": {\"vitest\": \"vitest.mjs\"}}");
    Files.writeString(pkg.resolve("vitest.mjs"),
                      "console.log(JSON.stringify({argv: process.argv.slice(2), scope: process.env._JETBRAINS_VITEST_RUN_SCOPE_TYPE, " +
                      "cwd: process.cwd(), greeting: process.env.GREETING}))\n");
    return new NodePackage(pkg.toString());
  }

  /**
   * Starts from the template configuration, then sets the interpreter, package, working directory,
   * options, GREETING=hi and scope through a builder copy. The result is put back with
   * setSettings.
   */
  private static VitestRunConfiguration configuration(Path dir, JsTestRunScope scope, String options) throws Exception {
    VitestConfigurationType type = ConfigurationTypeUtil.findConfigurationType(VitestConfigurationType.class);
    VitestRunConfiguration configuration = (VitestRunConfiguration)type.createTemplateConfiguration(project());
    VitestRunSettings.Builder builder = configuration.getSettings().builder();
    builder.setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(NODE)));
    builder.setVitestPackage(fakeVitest(dir));
    builder.setWorkingDir(dir.toString());
    builder.setVitestOptions(options);
    // The true flag passes the parent environment along with GREETING.
    builder.setEnvData(com.intellij.execution.configuration.EnvironmentVariablesData.create(java.util.Map.of("GREETING", "hi"), true));
    builder.setScope(scope);
    configuration.setSettings(builder.build());
    return configuration;
  }

  /**
   * result receives the execution result so a test can look at its restart actions.
   */
  private static JsonObject run(VitestRunConfiguration configuration, List<Object> result) throws Exception {
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    ExecutionEnvironment environment = new ExecutionEnvironmentBuilder(project(), executor).runProfile(configuration).build();
    NodeBaseRunProfileState state = (NodeBaseRunProfileState)configuration.getState(executor, environment);
    ProcessHandler handler = state.startProcess(null);
    StringBuilder stdout = new StringBuilder();
    CountDownLatch done = new CountDownLatch(1);
    // The listener is added before startNotify, so neither output nor the end of the process is
    // missed.
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        // Only stdout is kept, since the parse below expects nothing but the launcher's JSON line.
        if (outputType == ProcessOutputTypes.STDOUT) stdout.append(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        done.countDown();
      }
    });
    result.add(state.createExecutionResult(handler));
    handler.startNotify();
    // Waits at most 30 seconds; the trimmed output must then be exactly one JSON object.
    assertTrue(done.await(30, TimeUnit.SECONDS), "node did not end");
    return JsonParser.parseString(stdout.toString().trim()).getAsJsonObject();
  }

  private static List<String> argv(JsonObject output) {
    List<String> argv = new ArrayList<>();
    output.getAsJsonArray("argv").forEach(e -> argv.add(e.getAsString()));
    return argv;
  }

  @Test
  void aTestFileRunStartsTheVitestPackageOnceWithTheReporterAndTheFile(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    Path testFile = Files.writeString(dir.resolve("sum.test.js"), "");
    JsTestRunScope scope = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.TEST_FILE).testFilePath(testFile.toString()).build();
    List<Object> results = new ArrayList<>();
    JsonObject output = run(configuration(dir, scope, "--silent"), results);

    List<String> argv = argv(output);
    // a narrower scope than all tests runs once (--run), the reporter comes next and the test file last
    assertEquals(List.of("--silent", "--run", "--reporter"), argv.subList(0, 3));
    // The reporter file is argv[3], so the five arguments are --silent from the options, --run,
    // --reporter, the reporter file and the test file.
    assertTrue(argv.get(3).endsWith("vitest-intellij-reporter-safe.js"), argv.get(3));
    assertEquals(testFile.toString(), argv.get(4));
    assertEquals(5, argv.size());
    // The scope reaches the process in lower case through _JETBRAINS_VITEST_RUN_SCOPE_TYPE.
    assertEquals("test_file", output.get("scope").getAsString());
    // Both paths go through toRealPath, so a temporary directory reached through a symbolic link
    // still compares equal.
    assertEquals(dir.toRealPath().toString(), Path.of(output.get("cwd").getAsString()).toRealPath().toString());
    assertEquals("hi", output.get("greeting").getAsString());
    // the console can run the failed tests again
    DefaultExecutionResult result = (DefaultExecutionResult)results.get(0);
    assertInstanceOf(VitestRerunFailedTestAction.class, result.getRestartActions()[0]);
  }

  @Test
  void theVitestPackageFromNpmRunsATestFileAndTheReporterPrintsEachTestForTheConsole(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    // Installs vitest 3 into dir, writing npm's output to npm.log; this needs the network and may
    // take up to 300 seconds.
    Process npm = new ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "vitest@3").directory(dir.toFile())
      .redirectErrorStream(true).redirectOutput(dir.resolve("npm.log").toFile()).start();
    assertTrue(npm.waitFor(300, TimeUnit.SECONDS) && npm.exitValue() == 0, "npm install vitest failed");
    // One passing, one failing and one skipped test inside the suite math.
    Path testFile = Files.writeString(dir.resolve("sum.test.js"), "import { describe, it, expect } from 'vitest'\n" +
      "describe('math', () => {\n  it('adds', () => expect(1 + 1).toBe(2))\n  it('fails', () => expect(1 + 1).toBe(3))\n" +
      "  it.skip('later', () => {})\n})\n");
    // The helper writes its own vitest package into the unused subdirectory. The configuration is
    // then pointed at the installed package, with dir as the working directory.
    VitestRunConfiguration configuration = configuration(Files.createDirectories(dir.resolve("unused")),
      new JsTestRunScope.Builder().kind(JsTestRunScopeKind.TEST_FILE).testFilePath(testFile.toString()).build(), "");
    VitestRunSettings.Builder installed = configuration.getSettings().builder();
    installed.setVitestPackage(new NodePackage(dir.resolve("node_modules/vitest").toString()));
    installed.setWorkingDir(dir.toString());
    configuration.setSettings(installed.build());

    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    ExecutionEnvironment environment = new ExecutionEnvironmentBuilder(project(), executor).runProfile(configuration).build();
    ProcessHandler handler = ((NodeBaseRunProfileState)configuration.getState(executor, environment)).startProcess(null);
    StringBuilder stdout = new StringBuilder();
    // Completed with the exit code when the process ends, so the wait below can time out after 120
    // seconds.
    java.util.concurrent.CompletableFuture<Integer> exitCode = new java.util.concurrent.CompletableFuture<>();
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        if (outputType == ProcessOutputTypes.STDOUT) stdout.append(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        exitCode.complete(event.getExitCode());
      }
    });
    handler.startNotify();
    // a test failed: Vitest ends with 1, after the reporter has told every test's outcome
    assertEquals(1, exitCode.get(120, TimeUnit.SECONDS), stdout.toString());
    String test = "test://" + testFile.toString().replace(".", "\\.") + ".math.";
    assertTrue(stdout.toString().contains("##teamcity[testStarted name='adds' locationHint='" + test + "adds']\n" +
                                          "##teamcity[testFinished name='adds'"), stdout.toString());
    assertTrue(stdout.toString().contains("##teamcity[testFailed name='fails' message='expected 2 to be 3"), stdout.toString());
    assertTrue(stdout.toString().contains("##teamcity[testIgnored name='later']"), stdout.toString());
    // The math suite finishes first, then the suite named after the file.
    assertTrue(stdout.toString().contains("##teamcity[testSuiteFinished name='math']\n##teamcity[testSuiteFinished name='sum.test.js']"),
               stdout.toString());
  }

  @Test
  void allTestsWatchUnlessRunIsAskedAndASuiteIsMatchedByItsNamePrefix(@TempDir Path dir) throws Exception {
    assumeTrue(Files.isExecutable(Path.of(NODE)), "node is not installed at " + NODE);
    JsTestRunScope all = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.ALL).build();
    JsonObject allOutput = run(configuration(dir, all, ""), new ArrayList<>());
    // With ALL and no options, only --reporter and its file are passed: there is no --run and no
    // path.
    assertEquals(List.of("--reporter"), argv(allOutput).subList(0, 1));
    assertEquals(2, argv(allOutput).size());
    assertEquals("all", allOutput.get("scope").getAsString());

    Path testFile = Files.writeString(dir.resolve("a.test.ts"), "");
    JsTestRunScope suite = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.SUITE).testFilePath(testFile.toString())
      .testNames(List.of("math")).build();
    List<String> suiteArgv = argv(run(configuration(dir, suite, "--watch"), new ArrayList<>()));
    // an explicit watch keeps the run watching; the suite is matched by its name and the file follows
    assertFalse(suiteArgv.contains("--run"), suiteArgv.toString());
    // The trailing space and the missing $ let every test under math match, but not a suite named
    // mathx.
    assertEquals("--testNamePattern=^math ", suiteArgv.get(suiteArgv.size() - 2));
    assertEquals(testFile.toString(), suiteArgv.get(suiteArgv.size() - 1));
  }

  @Test
  void watchModeIsReadFromAndWrittenToTheVitestOptions(@TempDir Path dir) throws Exception {
    // Watch reads as off while --run is among the options. Turning it on removes --run with the
    // space before it, and turning it off appends it again.
    VitestWatchProvider provider = new VitestWatchProvider();
    // A scope from an empty builder, since only the options matter here.
    VitestRunConfiguration configuration = configuration(dir, new JsTestRunScope.Builder().build(), "--silent --run");
    assertFalse(provider.isWatchEnabled(configuration));
    provider.setWatchEnabled(configuration, true);
    assertEquals("--silent", configuration.getSettings().getVitestOptions());
    assertTrue(provider.isWatchEnabled(configuration));
    provider.setWatchEnabled(configuration, false);
    assertEquals("--silent --run", configuration.getSettings().getVitestOptions());
  }

  @Test
  void switchingWatchModeKeepsAQuotedOptionWhole(@TempDir Path dir) throws Exception {
    VitestRunConfiguration configuration = configuration(dir, new JsTestRunScope.Builder().build(), "--outputFile \"my out.json\"");
    new VitestWatchProvider().setWatchEnabled(configuration, false);
    // The quoted value with a space stays one option, quotes kept, when --run is appended.
    assertEquals("--outputFile \"my out.json\" --run", configuration.getSettings().getVitestOptions());
  }

  @Test
  void settingsAreStoredAndReadBackAndAMissingPackageIsReported(@TempDir Path dir, @TempDir Path elsewhere) throws Exception {
    Path testFile = Files.writeString(dir.resolve("b.test.js"), "");
    JsTestRunScope test = new JsTestRunScope.Builder().kind(JsTestRunScopeKind.TEST).testFilePath(testFile.toString())
      .testNames(List.of("B", "adds")).build();
    VitestRunConfiguration configuration = configuration(dir, test, "--silent");
    Element element = new Element("configuration");
    // Written to a JDOM element and read into a fresh template configuration, the scope, options
    // and package come back equal.
    configuration.writeConfiguration(element);
    VitestRunConfiguration read = (VitestRunConfiguration)ConfigurationTypeUtil.findConfigurationType(VitestConfigurationType.class)
      .createTemplateConfiguration(project());
    read.readConfiguration(element);
    assertEquals(test, read.getSettings().getScope());
    assertEquals("--silent", read.getSettings().getVitestOptions());
    assertEquals(configuration.getSettings().getVitestPackage(), read.getSettings().getVitestPackage());

    VitestRunSettings.Builder noPackage = read.getSettings().builder();
    noPackage.setVitestPackage(null);
    // nor is one found from a working directory without one
    noPackage.setWorkingDir(elsewhere.toString());
    read.setSettings(noPackage.build());
    // checkConfiguration reports the missing package by throwing a RuntimeConfigurationException
    // with this message.
    RuntimeConfigurationException e = assertThrows(RuntimeConfigurationException.class, read::checkConfiguration);
    assertEquals("Unspecified vitest package", e.getMessage());
  }
}
