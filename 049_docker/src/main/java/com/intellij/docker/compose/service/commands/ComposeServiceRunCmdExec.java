/*
 * Runs a single compose service and returns the runtime of the container it starts. exec validates
 * the command, saves all editor documents, resolves the compose files, and builds an override
 * configuration that holds only the requested service. It writes that override to a temporary YAML
 * file and asks the compose client for a run container, passing the original files plus the
 * override. It then spawns docker-compose run, parses the container name from stdout, and looks
 * that container up in the Docker runtime. Documents must be saved before the files are read, and
 * the override must be written and closed before its path is passed on.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.compose.DockerComposeProjectService;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationSerializer;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ComposeServiceRunCmdExec extends AbstractServiceCmdExec {
  /**
   * Passed as the title of the spawned docker-compose run process.
   */
  private static final String DOCKER_COMPOSE_RUN_CMD_TITLE = "docker-compose run";

  public ComposeServiceRunCmdExec(@NotNull DockerComposeClient client) {
    super(client);
  }

  @NotNull
  public RemoteDockerApplicationRuntime exec(@NotNull ComposeServiceRunCmd cmd)
    throws IOException, InterruptedException, ServerRuntimeException {

    // isEmpty covers both a null and an empty list.
    if (ContainerUtil.isEmpty(cmd.getConfigurationPaths())) {
      throw new IllegalArgumentException("Compose configuration path must be defined");
    }

    if (StringUtil.isEmpty(cmd.getServiceName())) {
      throw new IllegalArgumentException("Compose service name must be defined");
    }

    // All editor buffers should be saved before running.
    ApplicationManager.getApplication().invokeAndWait(() -> FileDocumentManager.getInstance().saveAllDocuments());

    // Find paths of docker-compose files
    List<Path> paths = DockerComposeConfigurationUtil.findConfigurationFiles(cmd.getConfigurationPaths());

    // The first resolved file is treated as the main configuration: it seeds the override builder
    // and is later handed to the project service. If no file is found, next() throws
    // NoSuchElementException.
    Path mainConfigurationPath = paths.iterator().next();

    // The named volumes are passed to the builder together with the main path.
    Set<String> namedVolumes = ServiceCmdExecUtils.collectNamedVolumes(cmd.getVolumesBinding());

    // Gradle up a docker-compose configuration with only the one service we want to run.
    final DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder =
      ServiceCmdExecUtils.createConfigurationBuilder(mainConfigurationPath, namedVolumes);

    final DockerComposeServiceBuilder<?, ?> serviceBuilder = configurationBuilder.addService(cmd.getServiceName());

    String[] entrypoint = cmd.getEntrypoint();
    if (entrypoint != null) {
      serviceBuilder.withEntrypoint(entrypoint);
    } else {
      // Initialize entrypoint to empty string
      serviceBuilder.withEntrypointLine("");
    }

    // The same converted bindings feed the service command, the bind volumes and the run container
    // command, so all three refer to identical engine paths.
    DockerVolumeBinding[] updatedBindings = ServiceCmdExecUtils.getEnginePathBindings(getConfiguration(),
                                                                                      cmd.getVolumesBinding());

    // The command is computed here for the override service and again below for the run container,
    // from the same inputs.
    serviceBuilder
      .withCommand(ServiceCmdExecUtils.toDockerServiceCommand(getConfiguration(), updatedBindings, cmd.getCommand()))
      .withWorkingDir(toDockerEngineNullablePath(cmd.getWorkingDir()))
      .withEnvironment(cmd.getEnvironment())
      .withVolumesFrom(cmd.getVolumesFrom())
      .withBindVolumes(updatedBindings)
      .withPorts(cmd.getPorts())
      .withUser(cmd.getUser())
      .withRestartPolicy(cmd.getRestartPolicy());

    final DockerComposeConfiguration override = configurationBuilder.build();

    final File tempFile = ServiceCmdExecUtils.createTempDockerComposeOverrideYml();

    // The writer is closed in finally, so the override file is complete before its path goes to
    // the client. FileWriter uses the platform default charset.
    final FileWriter out = new FileWriter(tempFile);
    try {
      // Write out the gradled up docker-compose file
      DockerComposeConfigurationSerializer.newInstance().serialize(out, override);
    }
    finally {
      out.close();
    }

    // The override file is added after all the original files. Compose merges later files over
    // earlier ones, so the single-service settings take precedence.
    final RemoteDockerApplicationRuntime serviceApplicationRuntime = getDockerComposeClient().createRunServiceContainer()
      .withServiceName(cmd.getServiceName())
      .withServiceCmd(
        ServiceCmdExecUtils.toDockerServiceCommand(getConfiguration(), updatedBindings, cmd.getCommand())
      )
      .withConfigurationFiles(ImmutableList.<Path>builder().addAll(paths).add(tempFile.toPath()).build())
      .withEnvs(cmd.getEnvs())
      .exec();

    // Here we spawn "docker-compose run <serviceName>" for the "serviceContainer" we just started in the previous step.
    final ProcessOutput dockerComposeProcessOutput = DockerComposeProjectService
      .getInstance().runDockerComposeContainer(mainConfigurationPath, serviceApplicationRuntime, DOCKER_COMPOSE_RUN_CMD_TITLE);

    // A non-zero exit aborts with the process stderr in the message.
    if (dockerComposeProcessOutput.getExitCode() != 0) {
      throw new IllegalStateException("Failed to run single Docker Compose service " + cmd.getServiceName() + ": " + dockerComposeProcessOutput.getStderr());
    }

    // The container name comes from the process stdout. A null or empty result is rejected,
    // because it cannot be looked up.
    String serviceContainerName = ServiceCmdExecUtils.parseServiceContainerName(dockerComposeProcessOutput.getStdout());
    if (StringUtil.isEmpty(serviceContainerName)) {
      throw new IllegalStateException("Returned an empty container name for single Docker Compose service " + cmd.getServiceName());
    }

    final RemoteDockerRuntime dockerRuntime = getDockerComposeClient().getDockerRuntime();
    RemoteDockerApplicationRuntime applicationRuntime = dockerRuntime.findContainerByName(serviceContainerName);

    // A missing container is reported as ServerRuntimeException, which this method declares,
    // rather than IllegalStateException.
    if (applicationRuntime == null) {
      throw new ServerRuntimeException("Cannot find any application for: " + serviceContainerName);
    }

    return applicationRuntime;
  }
}
