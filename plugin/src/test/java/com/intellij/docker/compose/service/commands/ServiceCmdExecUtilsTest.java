/*
 * Checks the ServiceCmdExecUtils helpers. These read container names from compose up output, build
 * an override compose file with volume bindings in the main file's format, and rewrite host paths
 * in a service command to container paths. override builds a configuration from the main file and
 * the named volumes collected from the bindings. It adds a web service with those binds,
 * serializes the result and reloads it with SnakeYAML as plain maps for comparison.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationSerializer;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.execution.process.ProcessOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ServiceCmdExecUtilsTest {
  @Test
  void composeUpOutputNamesTheContainerToStartAndTheServiceContainerAlreadyRunning() {
    // A "Starting X ... " line with no result names a container still to be started; once it ends
    // in "done", it yields null.
    assertEquals("app_web_1", ServiceCmdExecUtils.parseDockerStartCmd("Starting app_web_1 ... "));
    assertNull(ServiceCmdExecUtils.parseDockerStartCmd("Starting app_web_1 ... done"));
    ProcessOutput output = new ProcessOutput();
    // Lines of the form "X is up-to-date" list running containers. The network line does not
    // count, so "default" finds nothing even though app_default appears there.
    output.appendStdout("Creating network \"app_default\" with the default driver\napp_db_1 is up-to-date\napp_web_1 is up-to-date\n");
    ServiceCmdExecUtils.ServiceContainers containers = ServiceCmdExecUtils.listServiceContainerNames(output);
    assertEquals(Optional.of("app_web_1"), ServiceCmdExecUtils.tryFindServiceContainerName(containers, "web"));
    assertEquals(Optional.empty(), ServiceCmdExecUtils.tryFindServiceContainerName(containers, "default"));
  }

  @Test
  void theOverrideTakesTheMainFilesFormatAndDeclaresTheNamedVolumesItLacks(@TempDir Path dir) throws IOException {
    DockerVolumeBinding[] bindings = {binding("gems", "/usr/local/bundle"), binding("cache", "/cache"), binding("/home/me/app", "/app")};
    // A main file with no version gives an override with the service at the top level and the
    // volumes written as host:container strings in the given order.
    assertEquals(Map.of("web", Map.of("volumes", List.of("gems:/usr/local/bundle", "cache:/cache", "/home/me/app:/app"))),
                 override(Files.writeString(dir.resolve("first.yml"), "web:\n  image: ruby\n"), bindings));
    // The v2.1 main file already declares cache. The override copies its version and declares only
    // gems, since /home/me/app is a path and not a named volume.
    Path second = Files.writeString(dir.resolve("second.yml"), "version: '2.1'\nservices:\n  web:\n    image: ruby\nvolumes:\n  cache: {}\n");
    Map<?, ?> content = override(second, bindings);
    assertEquals("2.1", content.get("version"));
    assertEquals(Map.of("gems", Map.of()), content.get("volumes"));
  }

  @Test
  void aPathUnderAHostFolderGivenWithATrailingSlashKeepsItsSeparatorInTheContainer() {
    DockerVolumeBinding[] bindings = {binding("/home/me/app/", "/app")};
    // The host folder /home/me/app/ maps to /app, so /home/me/app/bin/run.rb becomes
    // /app/bin/run.rb with the separator before bin kept.
    assertArrayEquals(new String[]{"ruby", "/app/bin/run.rb"},
                      ServiceCmdExecUtils.toDockerServiceCommand(null, bindings, new String[]{"ruby", "/home/me/app/bin/run.rb"}));
  }

  private static Map<?, ?> override(Path main, DockerVolumeBinding[] bindings) throws IOException {
    // The named volumes are collected from the same bindings that the service is then given.
    DockerComposeConfigurationBuilder<?, ?, ?> builder =
      ServiceCmdExecUtils.createConfigurationBuilder(main, ServiceCmdExecUtils.collectNamedVolumes(bindings));
    builder.addService("web").withBindVolumes(bindings);
    StringWriter yaml = new StringWriter();
    DockerComposeConfigurationSerializer.newInstance().serialize(yaml, builder.build());
    return new Yaml().load(yaml.toString());
  }

  private static DockerVolumeBinding binding(String host, String container) {
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    binding.setHostPath(host);
    binding.setContainerPath(container);
    return binding;
  }
}
