// Stand-in for the host: helpers of the compose service commands (neutral answers here: no docker-compose output is read).
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ServiceCmdExecUtils {
  private ServiceCmdExecUtils() {
  }

  public static Set<String> collectNamedVolumes(DockerVolumeBinding[] bindings) {
    return Collections.emptySet();
  }

  public static DockerComposeConfigurationBuilder<?, ?, ?> createConfigurationBuilder(Path mainConfigurationPath,
                                                                                      Set<String> namedVolumes) throws IOException {
    return new DockerComposeConfigurationBuilder<>();
  }

  public static DockerVolumeBinding[] getEnginePathBindings(DockerCloudConfiguration configuration, DockerVolumeBinding[] bindings) {
    return bindings;
  }

  public static String[] toDockerServiceCommand(DockerCloudConfiguration configuration, DockerVolumeBinding[] bindings,
                                                String[] command) {
    return command;
  }

  public static File createTempDockerComposeOverrideYml() throws IOException {
    return File.createTempFile("docker-compose.override", ".yml");
  }

  public static String parseDockerStartCmd(String line) {
    return null;
  }

  public static boolean isServiceContainer(Object applicationRuntime, String serviceName) throws ServerRuntimeException {
    return false;
  }

  public static String getProcessOutputString(ProcessOutput output) {
    return output.getStdout() + output.getStderr();
  }

  public static String extractErrorMessage(ServerRuntimeException e) {
    return e.getMessage();
  }

  public static ServiceContainers listServiceContainerNames(ProcessOutput output) {
    return new ServiceContainers();
  }

  public static Optional<String> tryFindServiceContainerName(ServiceContainers containers, String serviceName) {
    return Optional.empty();
  }

  public static String parseServiceContainerName(String stdout) {
    return null;
  }

  public static Map<String, String> filterDockerEnvs(Map<String, String> envs) {
    return envs;
  }

  public static class ServiceContainers {
  }
}
