/*
 * Runs Ruby for a Docker SDK against DockerTestEngine, which records the containers it creates and
 * removes, the images, the build contexts, and the output, exit code or program for each image.
 * rubyEngine sets what the Ruby image's containers print and return, and sdk binds Docker
 * credentials for that engine to the SDK data. The tests go either through RubyDockerProcessUtil
 * directly or through the SDK's runner, and outputAndExitCode turns a handler's run into one
 * comparable string. They check the container's command, stdin, exit code, removal, and the
 * helpers container mounted read-only, built from the helper sources when its image is missing.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.DockerTestEngine;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.util.Key;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.run.AbstractRunner;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

public class RubyDockerProcessUtilTest {
  /**
   * The text every container of the Ruby image prints unless a program replaces it.
   */
  private static final String BANNER = "ruby 3.3.0 (2023-12-25 revision 5124f9ac75) [x86_64-linux]\n";

  /** An engine holding the SDK's image, whose containers print the banner and exit with 3. */
  private static DockerTestEngine rubyEngine() throws Exception {
    // Outputs and exit codes are keyed by image name.
    DockerTestEngine engine = new DockerTestEngine("ruby:3.3");
    engine.outputs.put("ruby:3.3", BANNER);
    engine.exitCodes.put("ruby:3.3", 3);
    return engine;
  }

  private static RubyRemoteSdkAdditionalData sdk(DockerTestEngine engine) {
    DockerCredentialsHolder credentials = new DockerCredentialsHolder();
    credentials.setAccount(engine.server());
    credentials.setImageName("ruby:3.3");
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
    // Storing the credentials under the Docker type's key is what marks the data as a Docker SDK.
    data.setCredentials(DockerCredentialsType.getInstance().getCredentialsKey(), credentials);
    return data;
  }

  @Test
  void aDockerSdkRunsRubyInAContainerAndGivesItsOutputAndExitCode() throws Exception {
    try (DockerTestEngine engine = rubyEngine()) {
      // A helpers container already exists, so no helpers image has to be built.
      engine.addContainer(RubyDockerProcessUtil.RUBYMINE_HELPERS_IMAGE_REPOSITORY + "_0", RubyDockerProcessUtil.RUBYMINE_HELPERS_IMAGE_REPOSITORY + ":0", Map.of());
      RubyRemoteSdkAdditionalData data = sdk(engine);

      DockerExecProcess process = RubyDockerProcessUtil.createDockerProcess(
        null, new PathMappingSettings(), new RubyDockerProcessConnectionData(data, DockerProcessUtil.getDockerCredentialsHolder(data)),
        new GeneralCommandLine("/usr/local/bin/ruby", "-v"));
      assertEquals(BANNER, new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      // The Ruby container's command is exactly the command line's arguments, as a JSON array.
      assertEquals("[\"/usr/local/bin/ruby\",\"-v\"]", engine.containers.values().stream()
        .filter(container -> "ruby:3.3".equals(container.path("Image").asText())).findFirst().orElseThrow().get("Cmd").toString());
      // The process ends with the container's exit code.
      assertEquals(3, process.waitFor());
      // the container is removed once its process has ended
      assertEquals(1, engine.containers.size());
    }
  }

  /** Runs `ruby -v` through the SDK's runner: the text its handler hands on, then "exit " and the code it ends with. */
  private static String runRubyVersion(DockerTestEngine engine, String input) throws Exception {
    // The runner of a Docker SDK must be an AbstractRunner.
    AbstractRunner runner = assertInstanceOf(AbstractRunner.class, sdk(engine).getRunner(null));
    RubyCommandLine commandLine = new RubyCommandLine();
    commandLine.setExePath("/usr/local/bin/ruby");
    commandLine.addParameter("-v");
    return outputAndExitCode(runner.createProcessHandler(commandLine, null, false), input);
  }

  /** Starts the handler and writes the input (if any) to its process: the text it hands on, then "exit " and its exit code. */
  public static String outputAndExitCode(ProcessHandler handler, String input) throws Exception {
    // StringBuffer is synchronized, which matters if the listener's callbacks arrive on threads
    // other than the test's.
    StringBuffer text = new StringBuffer();
    CompletableFuture<Integer> exitCode = new CompletableFuture<>();
    // The listener is added before startNotify so no early output or termination is missed.
    handler.addProcessListener(new ProcessListener() {
      @Override public void onTextAvailable(ProcessEvent event, Key outputType) { text.append(event.getText()); }
      @Override public void processTerminated(@NotNull ProcessEvent event) { exitCode.complete(event.getExitCode()); }
    });
    handler.startNotify();
    // Input is written only after the process has started and is flushed so it reaches the
    // container's stdin.
    if (input != null) {
      handler.getProcessInput().write(input.getBytes(StandardCharsets.UTF_8));
      handler.getProcessInput().flush();
    }
    // Waits at most 20 seconds; a timeout fails the test.
    int code = exitCode.get(20, TimeUnit.SECONDS);
    // For example, the banner then "exit 3".
    return text + "exit " + code;
  }

  /** The volumes-from of the container created from the SDK's image. */
  private static String rubyVolumesFrom(DockerTestEngine engine) {
    // Searches every created container rather than the current ones, since the Ruby container is
    // removed after it ends.
    return engine.created.stream().filter(container -> "ruby:3.3".equals(container.path("Image").asText())).findFirst().orElseThrow()
      .at("/HostConfig/VolumesFrom").toString();
  }

  @Test
  void theSdksRunnerHandsOnRubysOutputAndExitCodeWithTheHelpersVolumeMounted() throws Exception {
    try (DockerTestEngine engine = rubyEngine()) {
      String helpers = engine.addContainer("rubymine_helpers_0", "rubymine_helpers:0", Map.of());
      assertEquals(BANNER + "exit 3", runRubyVersion(engine, null));
      // The Ruby container takes its volumes from the helpers container, read-only.
      assertEquals("[\"" + helpers + ":ro\"]", rubyVolumesFrom(engine));
    }
  }

  @Test
  void whatIsWrittenToTheProcessReachesTheStdinOfItsContainer() throws Exception {
    try (DockerTestEngine engine = rubyEngine()) {
      engine.addContainer("rubymine_helpers_0", "rubymine_helpers:0", Map.of());
      // The program replaces the banner: it reads one stdin line and greets it, so "Ann\n" gives
      // "Hello, Ann" and exit 0.
      engine.programs.put("ruby:3.3", (container, stdin, out) -> {
        out.println("Hello, " + stdin.readLine());
        return 0;
      });
      assertEquals("Hello, Ann\nexit 0", runRubyVersion(engine, "Ann\n"));
    }
  }

  @Test
  void withoutTheHelpersImageTheEngineBuildsItFromTheArchiveThenRubyRuns(@TempDir Path system) throws Exception {
    // Lays out helper sources under the system path's ruby-helpers/rb directory.
    Files.createDirectories(system.resolve("ruby-helpers/rb/debug"));
    Files.writeString(system.resolve("ruby-helpers/rb/debug/start.rb"), "puts 1\n");
    // The previous value is kept so the finally block can restore it.
    String oldSystemPath = System.setProperty("idea.system.path", system.toString());
    try (DockerTestEngine engine = rubyEngine()) {
      assertEquals(BANNER + "exit 3", runRubyVersion(engine, null));
      // The build context holds a Dockerfile and the sources below rb, without the rb prefix.
      assertEquals(List.of("Dockerfile", "debug/", "debug/start.rb"), engine.buildContexts.get(0).stream().sorted().toList());
      assertTrue(engine.images.contains("rubymine_helpers:0"));
      // The helpers container is created from the newly built image and is found by name to get
      // its id.
      String helpers = engine.created.stream().filter(container -> "rubymine_helpers_0".equals(container.path("Name").asText()))
        .findFirst().orElseThrow().get("Id").asText();
      assertEquals("[\"" + helpers + ":ro\"]", rubyVolumesFrom(engine));
    }
    finally {
      // With no previous value, the property is cleared rather than set to null.
      if (oldSystemPath == null) System.clearProperty("idea.system.path");
      else System.setProperty("idea.system.path", oldSystemPath);
    }
  }
}
