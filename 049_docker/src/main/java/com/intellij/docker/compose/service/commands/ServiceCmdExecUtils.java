package com.intellij.docker.compose.service.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the compose service commands: the override file's builder and the engine's view of its volumes and
 * command, and readers of what docker-compose prints about the containers it handles.
 */
public final class ServiceCmdExecUtils {
  /** The line compose prints before a container starts; asked to, it waits for a newline while the IDE starts it. */
  private static final Pattern START_LINE = Pattern.compile("Starting (\\S+) \\.\\.\\.\\s*");
  /** Lines naming a container that compose creates, starts or finds running. */
  private static final Pattern CONTAINER_LINE = Pattern.compile("(?:(?:Creating|Recreating|Starting) (\\S+) \\.\\.\\..*|(\\S+) is up-to-date)");
  /** The variables that point a Docker client at an engine: the helper container reaches its engine through the bound socket. */
  private static final Set<String> DOCKER_CONNECTION_ENVS = Set.of("DOCKER_HOST", "DOCKER_TLS_VERIFY", "DOCKER_CERT_PATH", "DOCKER_MACHINE_NAME");

  private ServiceCmdExecUtils() {
  }

  /** The volumes the bindings name instead of a host path. */
  public static Set<String> collectNamedVolumes(DockerVolumeBinding[] bindings) {
    Set<String> result = new LinkedHashSet<>();
    if (bindings != null) {
      for (DockerVolumeBinding binding : bindings) {
        if (DockerComposeConfigurationUtil.isNamedVolumeBind(binding.getHostPath())) result.add(binding.getHostPath());
      }
    }
    return result;
  }

  /**
   * A builder of an override of the main configuration file, in its format; named volumes the main file does not
   * declare are declared in the override.
   */
  public static DockerComposeConfigurationBuilder<?, ?, ?> createConfigurationBuilder(Path mainConfigurationPath,
                                                                                      Set<String> namedVolumes) throws IOException {
    Object content;
    try (Reader reader = Files.newBufferedReader(mainConfigurationPath)) {
      content = new Yaml().load(reader);
    }
    Map<?, ?> main = content instanceof Map ? (Map<?, ?>)content : Map.of();
    Set<String> undeclared = new LinkedHashSet<>(namedVolumes);
    if (main.get("volumes") instanceof Map) undeclared.removeAll(((Map<?, ?>)main.get("volumes")).keySet());
    Object version = main.get("version");
    return new DockerComposeConfigurationBuilder<>(version != null || main.containsKey("services"),
                                                   version == null ? null : version.toString(), undeclared);
  }

  /** The bindings with their host paths as the engine sees them; named volumes stay as they are. */
  public static DockerVolumeBinding[] getEnginePathBindings(DockerCloudConfiguration configuration, DockerVolumeBinding[] bindings) {
    if (bindings == null) return null;
    DockerVolumeBinding[] result = new DockerVolumeBinding[bindings.length];
    for (int i = 0; i < bindings.length; i++) {
      DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl(bindings[i]);
      if (!DockerComposeConfigurationUtil.isNamedVolumeBind(binding.getHostPath())) {
        binding.setHostPath(DockerUtil.toDockerEnginePath(configuration, binding.getHostPath()));
      }
      result[i] = binding;
    }
    return result;
  }

  /**
   * The command with each argument that is a path under a bound host folder (the bindings' engine paths) turned into
   * its path in the container.
   */
  public static String[] toDockerServiceCommand(DockerCloudConfiguration configuration, DockerVolumeBinding[] bindings,
                                                String[] command) {
    if (command == null || bindings == null) return command;
    String[] result = command.clone();
    for (int i = 0; i < result.length; i++) {
      String enginePath = DockerUtil.toDockerEnginePath(configuration, result[i]);
      for (DockerVolumeBinding binding : bindings) {
        String hostPath = binding.getHostPath();
        if (DockerComposeConfigurationUtil.isNamedVolumeBind(hostPath)) continue;
        if (enginePath.equals(hostPath) || enginePath.startsWith(hostPath.endsWith("/") ? hostPath : hostPath + "/")) {
          String rest = enginePath.substring(hostPath.length());
          result[i] = binding.getContainerPath() + (hostPath.endsWith("/") && !rest.isEmpty() ? "/" + rest : rest);
          break;
        }
      }
    }
    return result;
  }

  public static File createTempDockerComposeOverrideYml() throws IOException {
    File file = File.createTempFile("docker-compose.override", ".yml");
    file.deleteOnExit();
    return file;
  }

  /** The container that compose is about to start on this line of its output, or null. */
  public static String parseDockerStartCmd(String line) {
    Matcher matcher = START_LINE.matcher(line.trim());
    return matcher.matches() ? matcher.group(1) : null;
  }

  /** Whether compose named the container for the service: "project_service_index" (or with "-" between). */
  public static boolean isServiceContainer(RemoteDockerApplicationRuntime container, String serviceName) {
    String name = container.getContainerName();
    return name != null && isServiceContainerName(name.startsWith("/") ? name.substring(1) : name, serviceName);
  }

  private static boolean isServiceContainerName(String containerName, String serviceName) {
    return containerName.matches(".+[_-]" + Pattern.quote(serviceName) + "[_-]\\d+");
  }

  public static String getProcessOutputString(ProcessOutput output) {
    return output.getStdout() + output.getStderr();
  }

  public static String extractErrorMessage(ServerRuntimeException e) {
    return e.getMessage();
  }

  /** The containers that compose's output names, in order. */
  public static ServiceContainers listServiceContainerNames(ProcessOutput output) {
    ServiceContainers containers = new ServiceContainers();
    for (String line : getProcessOutputString(output).split("\\R")) {
      Matcher matcher = CONTAINER_LINE.matcher(line.trim());
      if (matcher.matches()) {
        String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        if (!containers.myNames.contains(name)) containers.myNames.add(name);
      }
    }
    return containers;
  }

  public static Optional<String> tryFindServiceContainerName(ServiceContainers containers, String serviceName) {
    return containers.myNames.stream().filter(name -> isServiceContainerName(name, serviceName)).findFirst();
  }

  /** "docker-compose run -d" prints the name of the container it started as its last line. */
  public static String parseServiceContainerName(String stdout) {
    String[] lines = stdout.trim().split("\\R");
    return lines[lines.length - 1].trim();
  }

  /** The environment of the helper container, without what would point its compose at another engine than the socket's. */
  public static Map<String, String> filterDockerEnvs(Map<String, String> envs) {
    Map<String, String> result = new LinkedHashMap<>(envs);
    result.keySet().removeAll(DOCKER_CONNECTION_ENVS);
    return result;
  }

  /** Names of containers that compose printed. */
  public static class ServiceContainers {
    private final List<String> myNames = new ArrayList<>();
  }
}
