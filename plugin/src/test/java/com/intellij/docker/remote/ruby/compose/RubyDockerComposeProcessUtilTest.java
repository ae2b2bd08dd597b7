/*
 * Tests how a command is started in a Docker Compose service, using a fake engine
 * (DockerTestEngine) that records requests and created containers and plays back output and exit
 * codes per image. Local paths in the command and its work directory are mapped into the
 * container. Compose itself runs in a docker/compose container, given the user's file plus an
 * override file that describes the service "web". The tests cover a successful start, two ways
 * compose output can leave the service unstartable, and the `compose run` used to copy gems out of
 * the service. The helpers read back the compose container's command and the override file it was
 * given.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.remote.ruby.RubyDockerProcessUtil;
import com.intellij.docker.remote.ruby.RubyDockerProcessUtilTest;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerEngineConnectionTest;
import com.intellij.docker.DockerTestEngine;
import com.fasterxml.jackson.databind.JsonNode;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerComposeProcessUtilTest {
  /**
   * Each test that starts a process first registers a container of this image, with tag 0, in the
   * fake engine.
   */
  private static final String HELPERS = RubyDockerProcessUtil.RUBYMINE_HELPERS_IMAGE_REPOSITORY;

  @Test
  void workDirectoryIsMappedIntoTheContainerBeforeTheServiceStarts() throws Exception {
    // Nothing listens on this server, so the start fails once it reaches the engine.
    DockerCloudConfiguration server = DockerEngineConnectionTest.unreachableServer();
    DockerComposeCredentialsHolder credentials = credentials(server, "/home/me/app/docker-compose.yml");
    RubyDockerComposeProcessConnectionData data =
      new RubyDockerComposeProcessConnectionData(new RubyRemoteSdkAdditionalData("/usr/local/bin/ruby"), credentials);
    PathMappingSettings mappings = new PathMappingSettings();
    mappings.addMapping("/home/me/app", "/opt/project");
    GeneralCommandLine commandLine = new GeneralCommandLine(List.of("ruby", "/home/me/app/bin/run.rb"));
    commandLine.setWorkDirectory("/home/me/app/lib");

    // No Docker engine listens there: the start reaches docker-java once the command is prepared and fails with its error.
    RemoteSdkException e = assertThrows(RemoteSdkException.class, () -> RubyDockerComposeProcessUtil.startDockerComposeProcess(
      null, data, commandLine, mappings, Map.of(1234, 1234)));
    // The connection error text from the engine is carried through in the RemoteSdkException
    // message.
    assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
    // The work directory is rewritten in place on the caller's command line, and this has already
    // happened when the start fails. The mapping /home/me/app → /opt/project turns
    // /home/me/app/lib into /opt/project/lib.
    assertEquals("/opt/project/lib", commandLine.getWorkDirectory().getPath());
  }

  @Test
  @Timeout(30)
  void aComposeSdkGivesItsCredentialsAndStartsItsCommandInTheServiceContainerThatComposeUpNames(@TempDir Path dir) throws Exception {
    // The engine is given the ruby:3.3 image only, so the docker/compose image has to be pulled.
    try (DockerTestEngine engine = new DockerTestEngine("ruby:3.3")) {
      engine.addContainer(HELPERS + "_0", HELPERS + ":0", Map.of());
      // compose (pulled: the engine lacks its image) has created the services' containers and asks for each to be started,
      // going on after the newline it waits for
      engine.addContainer("app_db_1", "postgres:16", Map.of());
      String web = engine.addContainer("app_web_1", "ruby:3.3", Map.of());
      // Outputs and exit codes are keyed by image. Compose prints that it is starting app_db_1 and
      // app_web_1; the ruby container prints one line and exits with 3.
      engine.outputs.put("docker/compose", "Creating network \"app_default\" with the default driver\nStarting app_db_1 ... \nStarting app_web_1 ... \n");
      engine.outputs.put("ruby:3.3", "run.rb ran\n");
      engine.exitCodes.put("ruby:3.3", 3);
      Path compose = Files.writeString(dir.resolve("docker-compose.yml"), "services:\n  web:\n    image: ruby:3.3\n");
      DockerComposeCredentialsHolder credentials = credentials(engine.server(), compose.toString());
      RubyRemoteSdkAdditionalData sdk = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
      sdk.setCredentials(DockerComposeCredentialsType.getInstance().getCredentialsKey(), credentials);
      // The holder stored in the SDK under the compose credentials key comes back as the same
      // instance.
      assertSame(credentials, RubyDockerComposeProcessUtil.getDockerComposeCredentialsHolder(sdk));

      PathMappingSettings mappings = new PathMappingSettings();
      mappings.addMapping(dir.toString(), "/opt/project");
      GeneralCommandLine commandLine = new GeneralCommandLine(List.of("ruby", dir.resolve("bin/run.rb").toString()));
      commandLine.setWorkDirectory(dir.resolve("lib").toString());
      ProcessHandler handler = RubyDockerComposeProcessUtil.startDockerComposeProcess(
        null, new RubyDockerComposeProcessConnectionData(sdk, credentials), commandLine, mappings, Map.of(1234, 1234));
      // The handler's output and exit code are joined as "<output>exit <code>", here "run.rb
      // ran\nexit 3".
      assertEquals("run.rb ran\nexit 3", RubyDockerProcessUtilTest.outputAndExitCode(handler, null));
      // the compose container is removed once compose has ended
      assertTrue(engine.containers.values().stream().noneMatch(c -> c.path("Image").asText().equals("docker/compose")));

      List<String> cmd = composeCommand(engine);
      assertEquals(List.of("-f", compose.toString(), "-f", "up", "-d"), List.of(cmd.get(0), cmd.get(1), cmd.get(2), cmd.get(4), cmd.get(5)));
      Map<?, ?> service = overrideService(cmd.get(3));
      // The override replaces the service command with the mapped one: the local script path
      // becomes /opt/project/bin/run.rb.
      assertEquals(List.of("ruby", "/opt/project/bin/run.rb"), service.get("command"));
      assertEquals("/opt/project/lib", service.get("working_dir"));
      assertEquals(List.of("0.0.0.0:1234:1234"), service.get("ports"));
      // The container started is the one compose names for the service, app_web_1, identified by
      // the id addContainer returned.
      assertTrue(engine.requests.contains("POST /containers/" + web + "/start"), engine.requests.toString());
    }
  }

  @Test
  void composeUpSayingTheServicesContainerIsUpToDateAfterAnotherOneRefusesToAttachToIt(@TempDir Path dir) throws Exception {
    try (DockerTestEngine engine = new DockerTestEngine()) {
      engine.addContainer(HELPERS + "_0", HELPERS + ":0", Map.of());
      // Compose reports both containers as up-to-date and never as starting, so the start is
      // refused: the service is already running and cannot be attached to.
      engine.outputs.put("docker/compose", "app_db_1 is up-to-date\napp_web_1 is up-to-date\n");
      assertEquals("Cannot attach to already running service \"web\"", failedStart(engine, dir).getMessage());
    }
  }

  @Test
  void composeUpAskingToStartTheServicesContainerThatTheEngineSaysIsRunningFailsAsAlreadyStarted(@TempDir Path dir) throws Exception {
    try (DockerTestEngine engine = new DockerTestEngine()) {
      engine.addContainer(HELPERS + "_0", HELPERS + ":0", Map.of());
      // The web container is marked running in the engine while compose still asks to start it.
      // The message must end with the "already started" text for the service.
      engine.running.add(engine.addContainer("app_web_1", "ruby:3.3", Map.of()));
      engine.outputs.put("docker/compose", "Starting app_web_1 ... \n");
      String message = failedStart(engine, dir).getMessage();
      assertTrue(message.endsWith("Service \"web\" already started"), message);
    }
  }

  /** The failure of "ruby -v" started in the service "web" of a compose file in the folder. */
  private static RemoteSdkException failedStart(DockerTestEngine engine, Path dir) throws IOException {
    // A compose file with a single service, "web", using image ruby:3.3.
    Path compose = Files.writeString(dir.resolve("docker-compose.yml"), "services:\n  web:\n    image: ruby:3.3\n");
    RubyDockerComposeProcessConnectionData data = new RubyDockerComposeProcessConnectionData(
      RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby"), credentials(engine.server(), compose.toString()));
    return assertThrows(RemoteSdkException.class, () -> RubyDockerComposeProcessUtil.startDockerComposeProcess(
      null, data, new GeneralCommandLine("ruby", "-v"), new PathMappingSettings(), null));
  }

  @Test
  void aComposeSdkRunsTrueInItsServiceToCopyTheGemsOfTheContainerThatComposeRunNames(@TempDir Path dir) throws Exception {
    try (DockerTestEngine engine = new DockerTestEngine()) {
      String run = engine.addContainer("app_web_run_1", "ruby:3.3", Map.of());
      // Compose run prints only the name of the container it created, app_web_run_1, and that name
      // is how the container to copy from is found.
      engine.outputs.put("docker/compose", "app_web_run_1\n");
      // This compose file declares version '2', and the override must be written in the same
      // format.
      Path compose = Files.writeString(dir.resolve("docker-compose.yml"), "version: '2'\nservices:\n  web:\n    image: ruby:3.3\n");
      DockerComposeCredentialsHolder credentials = credentials(engine.server(), compose.toString());
      RubyRemoteSdkAdditionalData sdk = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
      new RubyDockerComposeRemoteTransfer(null, new RubyDockerComposeProcessConnectionData(sdk, credentials))
        .updateLocalGemsCopy(List.of(new PathMappingSettings.PathMapping(dir.resolve("gems").toString(), "/usr/local/bundle")));

      List<String> cmd = composeCommand(engine);
      // The service is run detached, without its dependencies, with /bin/true as the command.
      assertEquals(List.of("run", "-d", "--no-deps", "web", "/bin/true"), cmd.subList(4, cmd.size()));
      Map<?, ?> service = overrideService(cmd.get(3));
      // The override clears the entrypoint, sets the command to /bin/true and disables restart, so
      // the container exits at once; its files can still be copied afterwards.
      assertEquals(Map.of("entrypoint", "", "command", List.of("/bin/true"), "restart", "no"), service);
      // The gems are fetched through the archive endpoint of the run container.
      assertTrue(engine.requests.contains("GET /containers/" + run + "/archive"), engine.requests.toString());
    }
  }

  /** The command of the container that ran docker-compose. */
  private static List<String> composeCommand(DockerTestEngine engine) {
    // This reads engine.created rather than engine.containers, because the compose container is
    // removed from the latter once it ends. The first docker/compose container is taken.
    JsonNode container = engine.created.stream().filter(c -> c.path("Image").asText().equals("docker/compose")).findFirst().orElseThrow();
    List<String> cmd = new ArrayList<>();
    container.get("Cmd").forEach(arg -> cmd.add(arg.asText()));
    return cmd;
  }

  /** The service "web" of the override file that compose was given, in the main file's format. */
  private static Map<?, ?> overrideService(String override) throws IOException {
    // The argument is a path on disk, so the override file is read and parsed with SnakeYAML.
    Map<?, ?> content = new Yaml().load(Files.readString(Path.of(override)));
    return (Map<?, ?>)((Map<?, ?>)content.get("services")).get("web");
  }

  /** The SDK's Docker server and its compose file's service "web". */
  private static DockerComposeCredentialsHolder credentials(DockerCloudConfiguration server, String composeFile) {
    // A minimal holder: a fixed server, one compose file and the service name "web".
    return new DockerComposeCredentialsHolder() {
      @Override
      public DockerCloudConfiguration getAccount() {
        return server;
      }

      @Override
      public List<String> getComposeFilePaths() {
        return List.of(composeFile);
      }

      @Override
      public String getComposeServiceName() {
        return "web";
      }
    };
  }
}
