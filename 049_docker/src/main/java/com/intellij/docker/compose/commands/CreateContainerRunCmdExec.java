/*
 * Starts a one-off docker-compose run of a single service with --no-deps, detached, inside the
 * compose helper container. The working folder comes from the first configuration file. The Docker
 * socket and every volume path found in the configuration files are bound. The compose arguments
 * and any caller environment variables then go to doExec.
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

public class CreateContainerRunCmdExec extends AbstractCmdExec {
  private static final Logger LOG = Logger.getInstance(CreateContainerRunCmdExec.class);

  public static final String DOCKER_COMPOSE_RUN_COMMAND = "run";
  public static final String DOCKER_COMPOSE_NO_DEPS_OPTION = "--no-deps";


  public CreateContainerRunCmdExec(@NotNull RemoteDockerRuntime applicationRuntime) {
    super(applicationRuntime);
  }

  @NotNull
  public RemoteDockerApplicationRuntime exec(@NotNull CreateContainerRunCmd cmd)
    throws IOException, ServerRuntimeException {
    // The first configuration file is the main one, and its parent folder becomes the working
    // directory: /proj/docker-compose.yml gives /proj.
    final String mainConfigurationFilePath = ContainerUtil.getFirstItem(cmd.getConfigurationFiles());
    if (mainConfigurationFilePath == null) {
      throw new IllegalArgumentException("At least one Docker Compose configuration file must be specified");
    }

    final String configurationFolderPath = PathUtil.getParentPath(mainConfigurationFilePath);
    // An empty parent, as for a path with no folder part, leaves no working folder, so it is
    // rejected.
    if (StringUtil.isEmpty(configurationFolderPath)) {
      throw new IllegalArgumentException("Docker Compose main configuration file " + mainConfigurationFilePath);
    }

    final PathsBuilder pathsBuilder = PathsBuilder.builder();
    bindUnixDockerSock(pathsBuilder);

    final DockerComposeConfigurationVolumesCollector collector = new DockerComposeConfigurationVolumesCollector();
    collector.collect(cmd.getConfigurationFiles());

    // Runs on the raw collected paths before any translation, so unsupported Windows paths fail
    // before volumes or a container are set up.
    checkCollectedPathsAreSupported(collector);

    for (String collectedPath : collector.getCollectedPaths()) {
      pathsBuilder.addPath(toDockerEnginePath(collectedPath));
    }

    final VolumesBuilder volumesBuilder = VolumesBuilder.builder();
    // Each path, the socket included, becomes a bound volume.
    for (String path : pathsBuilder.build()) {
      volumesBuilder.addBoundVolume(path);
    }

    final ImmutableList.Builder<String> cmdBuilder = ImmutableList.builder();
    // Each file gets its own -f option in list order, after translation, e.g. -f /proj/a.yml -f
    // /proj/b.yml run -d --no-deps web, followed by any service command arguments.
    for (String configurationFile : cmd.getConfigurationFiles()) {
      cmdBuilder
        .add(DOCKER_COMPOSE_FILE_OPTION)
        .add(toDockerEnginePath(configurationFile));
    }
    cmdBuilder.add(
        DOCKER_COMPOSE_RUN_COMMAND,
        DOCKER_COMPOSE_DETACHED_OPTION,
        DOCKER_COMPOSE_NO_DEPS_OPTION,
        cmd.getServiceName());
    if (cmd.getServiceCmd() != null) {
      cmdBuilder.addAll(cmd.getServiceCmd());
    }

    // Without caller envs the builder stays null, so doExec sets no environment at all.
    EnvsBuilder envsBuilder = cmd.getEnvs() != null
                              ? EnvsBuilder.builder().addEnvs(cmd.getEnvs())
                              : null;

    // The working folder is translated like the file paths, so it matches the -f arguments as the
    // engine sees them.
    return doExec(toDockerEnginePath(configurationFolderPath), cmdBuilder, volumesBuilder, envsBuilder);
  }
}
