/*
 * Starts docker-compose up in detached mode inside the compose helper container for the given
 * configuration files. It takes the same steps as the run path: the working folder comes from the
 * first file, the socket and collected volume paths are bound, and each file gets one -f option.
 * Unlike run, it always passes an environment.
 */
package com.intellij.docker.compose.commands;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationVolumesCollector;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.PathsBuilder;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CreateContainerUpCmdExec extends AbstractCmdExec {
  private static final Logger LOG = Logger.getInstance(CreateContainerUpCmdExec.class);

  public static final String DOCKER_COMPOSE_UP_COMMAND = "up";
  /**
   * Added with the value Yes on every up call, after the caller's own variables.
   */
  private static final String JETBRAINS_ASK_IDE_TO_START_CONTAINERS_ENV_VAR = "JETBRAINS_ASK_IDE_TO_START_CONTAINERS";
  private static final String YES = "Yes";

  public CreateContainerUpCmdExec(@NotNull RemoteDockerRuntime dockerRuntime) {
    super(dockerRuntime);
  }

  @NotNull
  public RemoteDockerApplicationRuntime exec(@NotNull CreateContainerUpCmd cmd)
    throws IOException, ServerRuntimeException {
    final String mainConfigurationFilePath = ContainerUtil.getFirstItem(cmd.getConfigurationFiles());
    if (mainConfigurationFilePath == null) {
      throw new IllegalArgumentException("At least one Docker Compose configuration file must be specified");
    }

    // /proj/docker-compose.yml gives /proj as the working folder; a path with no folder part gives
    // an empty parent and is rejected.
    final String configurationFolderPath = PathUtil.getParentPath(mainConfigurationFilePath);
    if (StringUtil.isEmpty(configurationFolderPath)) {
      throw new IllegalArgumentException("Docker Compose main configuration file " + mainConfigurationFilePath);
    }

    final PathsBuilder pathsBuilder = PathsBuilder.builder();
    bindUnixDockerSock(pathsBuilder);

    final DockerComposeConfigurationVolumesCollector collector = new DockerComposeConfigurationVolumesCollector();
    collector.collect(cmd.getConfigurationFiles());

    // Checked before any path is translated, so unsupported Windows paths stop the call before the
    // container is configured.
    checkCollectedPathsAreSupported(collector);

    for (String collectedPath : collector.getCollectedPaths()) {
      pathsBuilder.addPath(toDockerEnginePath(collectedPath));
    }

    final VolumesBuilder volumesBuilder = VolumesBuilder.builder();
    for (String path : pathsBuilder.build()) {
      volumesBuilder.addBoundVolume(path);
    }

    final ImmutableList.Builder<String> cmdBuilder = ImmutableList.builder();
    // For files a.yml and b.yml under /proj this builds -f /proj/a.yml -f /proj/b.yml up -d, with
    // paths in engine form.
    for (String configurationFile : cmd.getConfigurationFiles()) {
      cmdBuilder
        .add(DOCKER_COMPOSE_FILE_OPTION)
        .add(toDockerEnginePath(configurationFile));
    }
    cmdBuilder.add(
      DOCKER_COMPOSE_UP_COMMAND,
      DOCKER_COMPOSE_DETACHED_OPTION);

    // Always created, even with no caller envs, so doExec always receives a builder and always
    // applies filterDockerEnvs.
    final EnvsBuilder envsBuilder = EnvsBuilder.builder();
    if (cmd.getEnvs() != null) {
      envsBuilder.addEnvs(cmd.getEnvs());
    }
    envsBuilder.addEnv(JETBRAINS_ASK_IDE_TO_START_CONTAINERS_ENV_VAR, YES);

    // Both the working folder and the volumes are given in engine form, matching the translated -f
    // arguments.
    return doExec(toDockerEnginePath(configurationFolderPath), cmdBuilder, volumesBuilder, envsBuilder);
  }
}
