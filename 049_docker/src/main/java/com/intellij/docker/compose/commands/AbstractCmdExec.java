/*
 * Runs docker-compose commands inside a helper container on a Docker runtime. Subclasses gather
 * host paths into a PathsBuilder, turn them into bound volumes, assemble compose arguments, and
 * hand all of it to doExec. doExec builds a deployment config from the compose image and starts it
 * through RemoteDockerApplicationRuntime. The image manager and path translation both come from
 * the one runtime given to the constructor.
 */
package com.intellij.docker.compose.commands;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationVolumesCollector;
import com.intellij.docker.compose.service.commands.ServiceCmdExecUtils;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.PathsBuilder;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

abstract class AbstractCmdExec {
  private static final Logger LOG = Logger.getInstance(AbstractCmdExec.class);

  /**
   * Path of the Docker daemon's Unix socket, added by bindUnixDockerSock to the paths that
   * subclasses bind as volumes.
   */
  public static final String DOCKER_SOCK_PATH = "/var/run/docker.sock";

  public static final String DOCKER_COMPOSE_FILE_OPTION = "-f";
  public static final String DOCKER_COMPOSE_DETACHED_OPTION = "-d";

  @NotNull protected final RemoteDockerRuntime myDockerRuntime;
  /**
   * Built from the same runtime in the constructor; it supplies the image name and the buildImage
   * initializer used by doExec.
   */
  @NotNull protected final DockerComposeImageManager myDockerComposeImageManager;

  protected AbstractCmdExec(@NotNull RemoteDockerRuntime dockerRuntime) {
    myDockerRuntime = dockerRuntime;
    myDockerComposeImageManager = new DockerComposeImageManager(dockerRuntime);
  }

  protected void bindUnixDockerSock(@NotNull PathsBuilder pathsBuilder) {
    pathsBuilder.addPath(DOCKER_SOCK_PATH);
  }

  /**
   * Callers pass configurationFolderPath already converted to an engine path. A null envsBuilder
   * leaves the environment unset; otherwise its variables go through filterDockerEnvs first.
   */
  protected RemoteDockerApplicationRuntime doExec(String configurationFolderPath,
                                                  ImmutableList.Builder<String> cmdBuilder,
                                                  VolumesBuilder volumesBuilder,
                                                  EnvsBuilder envsBuilder) throws IOException, ServerRuntimeException {
    DockerAgentDeploymentConfigImpl config =
      new DockerAgentDeploymentConfigImpl(myDockerComposeImageManager.getImageName(), volumesBuilder.build());
    // Stdin is open: the up path answers compose's "Starting" lines on it.
    config.withCommand(ArrayUtil.toStringArray(cmdBuilder.build())).withWorkingDir(configurationFolderPath).withStdinOpen(true);
    if (envsBuilder != null) config.withEnvs(ServiceCmdExecUtils.filterDockerEnvs(envsBuilder.buildEnvs()));
    return RemoteDockerApplicationRuntime.createWithImageInitialization(myDockerRuntime,
                                                                        config,
                                                                        myDockerComposeImageManager::buildImage);
  }

  /**
   * Final, so every subclass converts paths for the runtime account's engine in the same way.
   */
  @NotNull
  protected final String toDockerEnginePath(@NotNull String localPath) {
    return DockerUtil.toDockerEnginePath(myDockerRuntime.getAccount(), localPath);
  }

  /*
    On Windows, backslashes and absolute windows paths in docker-compose configuration volumes are prohibited.
   */
  protected static void checkCollectedPathsAreSupported(@NotNull DockerComposeConfigurationVolumesCollector collector) {
    // Only Windows hosts are checked; on other systems every collected path passes.
    if (SystemInfo.isWindows) {
      // A raw path fails if it contains a backslash or is a Windows absolute path: data\logs and
      // C:/data both fail, ./data passes.
      final List<DockerComposeConfigurationVolumesCollector.CollectedPath> problemPaths = collector.getCollectedRawPaths()
        .stream()
        .filter(path -> path.getPath().contains("\\") || FileUtil.isWindowsAbsolutePath(path.getPath()))
        .collect(Collectors.toList());

      if (!problemPaths.isEmpty()) {
        final StringBuilder sb = new StringBuilder()
          .append("Windows absolute paths and backslashes are not supported in docker-compose integration.\n")
          .append("Please use relative paths and forwards slashes for the following paths:\n");

        // Every offending path is listed with its source, so one exception reports all of them.
        problemPaths.forEach(path -> sb.append(path.getPath()).append(" (in ").append(path.getSource()).append(")\n"));
        throw new IllegalArgumentException(sb.toString());
      }
    }
  }
}
