/*
 * Tests npm run configurations created by their registered type, and the registered Run Anything
 * providers for npm and yarn. Before each test, a temporary directory gets an executable node
 * script in bin, an empty npm-cli.js in lib/node_modules/npm/bin and app/package.json with a build
 * script. run() turns settings into a configuration, executes its state with the default run
 * executor and hands back the process handler, whose command line the tests compare with the
 * expected one. One test instead runs a real node found on the PATH to check that stopping ends
 * the script's child processes, and the Run Anything tests match typed text through data contexts
 * that carry a project.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.actions.runAnything.activity.RunAnythingProvider;
import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmConfigurationType;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An npm run configuration, made by its registered type, runs its settings as node + npm-cli.js + command line; the
 * registered Run Anything providers turn a typed npm or yarn command into its action.
 */
class NodeRunnersTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private Path node;
  private Path npmCli;
  private Path packageJson;

  @BeforeEach
  void layOutNodeAndNpm(@TempDir Path dir) throws Exception {
    // node in <root>/bin, npm in <root>/lib/node_modules/npm, as an installation on Unix has them
    node = Files.createDirectories(dir.resolve("bin")).resolve("node");
    // The script exits at once; the command-line tests only read the command line, so it never has
    // to act like node.
    Files.writeString(node, "#!/bin/sh\nexit 0\n");
    Files.setPosixFilePermissions(node, PosixFilePermissions.fromString("rwxr-xr-x"));
    // The expected command lines below show npm-cli.js being taken from this spot relative to the
    // node binary.
    npmCli = Files.createDirectories(dir.resolve("lib/node_modules/npm/bin")).resolve("npm-cli.js");
    Files.writeString(npmCli, "");
    packageJson = Files.createDirectories(dir.resolve("app")).resolve("package.json");
    // The build script here is what the configuration check and the script Run Anything test look
    // for.
    Files.writeString(packageJson, "{\"scripts\": {\"build\": \"tsc\"}}");
  }

  /**
   * Builds a configuration from the registered type, gets its state for the default run executor
   * and executes it with an empty ProgramRunner; the process handler is cast so its command line
   * and process can be reached.
   */
  private BaseOSProcessHandler run(NpmRunSettings settings) throws ExecutionException {
    NpmRunConfiguration configuration = (NpmRunConfiguration)NpmConfigurationType.getInstance().createTemplateConfiguration(project);
    configuration.setRunSettings(settings);
    ExecutionEnvironment environment = new ExecutionEnvironment(() -> configuration);
    ExecutionResult result = configuration.getState(DefaultRunExecutor.getRunExecutorInstance(), environment)
      .execute(DefaultRunExecutor.getRunExecutorInstance(), new ProgramRunner() { });
    assertNotNull(result);
    return (BaseOSProcessHandler)result.getProcessHandler();
  }

  /**
   * Every test here but the stop test starts from this package.json and node; each adds the
   * command, scripts and options it checks.
   */
  private NpmRunSettings.Builder settings() {
    return NpmRunSettings.builder()
      .setPackageJsonPath(packageJson.toString())
      .setInterpreterRef(NodeJsInterpreterRef.create(node.toString()));
  }

  @Test
  void scriptRunPutsNodeOptionsFirstAndPassesArgumentsToTheScript() throws Exception {
    BaseOSProcessHandler handler = run(settings()
                                         .setCommand(NpmCommand.RUN_SCRIPT)
                                         .setScriptNames(List.of("build", "lint"))
                                         .setNodeOptions(" --max-old-space-size=100 ")
                                         .setArguments(" --watch \"a b\" ")
                                         .build());
    // Worked example: the node options " --max-old-space-size=100 " are trimmed and put before
    // npm-cli.js, the script names follow run-script, "--" separates them from the arguments, and
    // " --watch \"a b\" " splits into "--watch" and "a b", the quotes keeping the space inside one
    // argument.
    assertEquals(String.join(" ", node.toString(), "--max-old-space-size=100", npmCli.toString(),
                             "run-script", "build", "lint", "--", "--watch", "a b"),
                 handler.getCommandLine());
  }

  @Test
  void otherCommandsTakeNoScriptsAndNoSeparator() throws Exception {
    BaseOSProcessHandler handler = run(settings()
                                         .setCommand(NpmCommand.INSTALL)
                                         .setScriptNames(List.of("build"))
                                         .setArguments("--save-dev")
                                         .build());
    // INSTALL drops the script name "build" and gets no "--"; the arguments follow the command
    // directly.
    assertEquals(String.join(" ", node.toString(), npmCli.toString(), "install", "--save-dev"), handler.getCommandLine());
    // Without arguments nothing follows "install".
    assertEquals(String.join(" ", node.toString(), npmCli.toString(), "install"),
                 run(settings().setCommand(NpmCommand.INSTALL).build()).getCommandLine());
  }

  /** Stop ends a running script: npm and the processes it started. */
  @Test
  void aStartedScriptThatSleepsIsEndedByStop(@TempDir Path app) throws Exception {
    // This script sleeps for 120 seconds, long enough to still run when stop is called.
    Path sleeping = Files.writeString(app.resolve("package.json"), "{\"scripts\": {\"wait\": \"sleep 120\"}}");
    BaseOSProcessHandler handler = run(NpmRunSettings.builder().setPackageJsonPath(sleeping.toString())
                                         .setInterpreterRef(NodeJsInterpreterRef.create(NodeDetectionUtil.findInterpreterInPath().getPath()))
                                         .setCommand(NpmCommand.RUN_SCRIPT).setScriptNames(List.of("wait")).build());
    CountDownLatch ended = new CountDownLatch(1);
    handler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        ended.countDown();
      }
    });
    // startNotify starts the handler's listening, which is what lets processTerminated reach the
    // latch.
    handler.startNotify();
    Process npm = ((OSProcessHandler)handler).getProcess();
    long deadline = System.currentTimeMillis() + 30_000;
    // Polls every 100 ms for up to 30 seconds until a descendant of npm runs a command ending in
    // "sleep", so stop is tried only once the script has started its child.
    while (npm.descendants().noneMatch(p -> p.info().command().orElse("").endsWith("sleep")) && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    // The descendants are captured before stop, since once npm is gone they can no longer be found
    // through it.
    List<ProcessHandle> started = npm.descendants().toList();
    assertTrue(started.stream().anyMatch(p -> p.info().command().orElse("").endsWith("sleep")), "the script did not start");

    handler.destroyProcess();
    assertTrue(ended.await(10, TimeUnit.SECONDS), "npm still runs");
    for (ProcessHandle process : started) {
      // Waits up to 10 seconds for each process to exit; completeOnTimeout makes get return after
      // that time even if the process lives on, and the assertion then reports it.
      process.onExit().completeOnTimeout(process, 10, TimeUnit.SECONDS).get();
      assertFalse(process.isAlive(), process.info().toString());
    }
  }

  @Test
  void theCheckRefusesARunWithoutItsScriptOrPackageJsonAndPassesAWholeOne() throws Exception {
    NpmRunConfiguration configuration = (NpmRunConfiguration)NpmConfigurationType.getInstance().createTemplateConfiguration(project);
    configuration.setRunSettings(settings().setCommand(NpmCommand.RUN_SCRIPT).build());
    // The first check fails for a script run that names no scripts.
    assertEquals("Please specify npm scripts to run",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    // Scripts are now given, but the package.json path points at gone.json, which does not exist
    // next to package.json.
    configuration.setRunSettings(settings().setCommand(NpmCommand.RUN_SCRIPT).setScriptNames(List.of("build"))
                                   .setPackageJsonPath(packageJson.resolveSibling("gone.json").toString()).build());
    assertEquals("Please specify package.json correctly",
                 assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration).getMessage());
    configuration.setRunSettings(settings().setCommand(NpmCommand.RUN_SCRIPT).setScriptNames(List.of("build")).build());
    // With a script and an existing package.json the check returns without throwing.
    configuration.checkConfiguration();
  }

  @Test
  void runAnythingMatchesTypedCommandsOfItsOwnPackageManagerOnly() {
    // Both providers are looked up by class among the registered Run Anything providers and share
    // the NpmRunAnythingProvider type.
    NpmRunAnythingProvider npm = (NpmRunAnythingProvider)RunAnythingProvider.EP_NAME.findExtension(NpmRunAnythingProvider.Npm.class);
    NpmRunAnythingProvider yarn = (NpmRunAnythingProvider)RunAnythingProvider.EP_NAME.findExtension(NpmRunAnythingProvider.Yarn.class);
    assertNotNull(npm);
    assertNotNull(yarn);
    // The context carries only the default project, under the project data key's name.
    DataContext context = SimpleDataContext.getSimpleContext(Map.of(CommonDataKeys.PROJECT.getName(), project), null);

    var install = npm.findMatchingValue(context, "npm install lodash --save");
    assertNotNull(install);
    // An install command is matched as a plain command, not as a script action.
    assertFalse(install.isNpmScriptAction());
    assertEquals("npm install lodash --save", npm.getCommand(install));
    var add = yarn.findMatchingValue(context, "yarn add lodash");
    assertNotNull(add);
    assertEquals("yarn add lodash", yarn.getCommand(add));

    // Text starting with "npmx" is not an npm command.
    assertNull(npm.findMatchingValue(context, "npmx install"));
    // An unknown npm command gives no match.
    assertNull(npm.findMatchingValue(context, "npm no-such-command"));
    // The yarn provider does not take npm commands, and below the npm provider offers nothing for
    // "yarn".
    assertNull(yarn.findMatchingValue(context, "npm install"));
    assertTrue(npm.getValues(context, "yarn").isEmpty());
  }

  @Test
  void runAnythingRunsAScriptOnlyWhenItsWholeCommandIsTyped() {
    // Opened on the app directory, so the project holds the package.json written before each test.
    Project opened = ProjectManager.getInstance().openProject(packageJson.getParent());
    // Registering the package.json lets the script provider see its build script.
    PackageJsonBuildFileManager.getInstance(opened)
      .setPackageJsonFilesFromConfiguration(List.of(LocalFileSystem.getInstance().findFileByPath(packageJson.toString())));
    NpmScriptRunAnythingProvider scripts = new NpmScriptRunAnythingProvider("npm");
    DataContext context = SimpleDataContext.getSimpleContext(Map.of(CommonDataKeys.PROJECT.getName(), opened), null);
    assertEquals("npm run-script build", scripts.getCommand(scripts.findMatchingValue(context, "npm run-script build")));
    // A partial script name, "bu" for build, gives no match.
    assertNull(scripts.findMatchingValue(context, "npm run-script bu"));
  }
}
