/*
 * Starts a Ruby command inside a docker-compose service and wraps the process that comes back in a
 * process handler. Both public entry points share createDockerComposeProcess. It maps the working
 * directory and the command to container paths and turns the requested ports into compose port
 * bindings on 0.0.0.0. It also adds volume bindings from the project's default container settings,
 * then runs a compose "up" for the configured service and returns that service's process. Every
 * Docker-side failure leaves as a RemoteSdkException. A separate helper pulls docker-compose
 * credentials out of Ruby remote SDK data.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmdResult;
import com.intellij.docker.remote.DockerComposeCredentialsCase;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.ruby.RubyDockerConsoleProcessHandler;
import com.intellij.docker.remote.ruby.RubyDockerProcessHandler;
import com.intellij.docker.remote.ruby.RubyDockerProcessUtil;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedInternalServerErrorException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.AbstractPathMapper;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.remotesdk.RemoteProcessUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;

public class RubyDockerComposeProcessUtil {
  /**
   * Create and start a new remote process for the launch via docker-compose, wrapped in a console process handler
   */
  public static RubyDockerConsoleProcessHandler startDockerComposeConsole(@Nullable Project project,
                                                                          @NotNull RubyDockerComposeProcessConnectionData data,
                                                                          @NotNull GeneralCommandLine commandLine,
                                                                          @NotNull AbstractPathMapper pathMapper,
                                                                          @Nullable Map<Integer, Integer> ports) throws RemoteSdkException {
    @NotNull DockerExecProcess process = createDockerComposeProcess(project, data, commandLine, pathMapper, ports);
    // The console variant and the plain variant below start the process the same way and differ
    // only in the handler class that wraps it.
    return new RubyDockerConsoleProcessHandler(process, commandLine.getCommandLineString());
  }

  /**
   * Create and start a new remote process for the launch via docker-compose
   */
  public static ProcessHandler startDockerComposeProcess(@Nullable Project project,
                                                         @NotNull RubyDockerComposeProcessConnectionData data,
                                                         @NotNull GeneralCommandLine commandLine,
                                                         @NotNull AbstractPathMapper pathMapper,
                                                         @Nullable Map<Integer, Integer> ports) throws RemoteSdkException {
    @NotNull DockerExecProcess process = createDockerComposeProcess(project, data, commandLine, pathMapper, ports);
    return new RubyDockerProcessHandler(process, commandLine.getCommandLineString(), null);
  }

  private static DockerExecProcess createDockerComposeProcess(@Nullable Project project,
                                                              @NotNull RubyDockerComposeProcessConnectionData data,
                                                              @NotNull GeneralCommandLine commandLine,
                                                              @NotNull AbstractPathMapper pathMapper,
                                                              @Nullable Map<Integer, Integer> ports) throws RemoteSdkException {
    if (commandLine.getWorkDirectory() != null) {
      commandLine.setWorkDirectory(pathMapper.convertToRemote(commandLine.getWorkDirectory().getPath()));
    }
    final List<DockerComposePort> dockerComposePorts;
    if (ports == null) {
      dockerComposePorts = Collections.emptyList();
    }
    else {
      dockerComposePorts = new ArrayList<>();
      for (Map.Entry<Integer, Integer> portEntry : ports.entrySet()) {
        // TODO investigate possibility of dynamic host port mapping
        dockerComposePorts.add(new DockerComposePort("0.0.0.0", portEntry.getKey(), portEntry.getValue()));
      }
    }
    // TODO paths mapping in environment variables
    Map<String, String> env = ContainerUtil.newHashMap(commandLine.getEnvironment());
    List<String> commandList = commandLine.getCommandLineList(commandLine.getExePath());
    String workingDir = commandLine.getWorkDirectory() != null ? commandLine.getWorkDirectory().getAbsolutePath() : null;

    // Without a project there are no container settings, so no volume mappings are added here and
    // the volumes are built from null settings.
    DockerContainerSettings containerSettings = project != null ? DockerContainerSettings.defaultSettings(project) : null;
    if (containerSettings != null) {
      for (DockerVolumeBindingImpl binding : containerSettings.getVolumeBindings()) {
        ((PathMappingSettings)pathMapper).addMapping(binding.getHostPath(), binding.getContainerPath());
      }
    }
    String[] command = RemoteProcessUtil.buildRemoteCommand(pathMapper, commandList);

    // The volume list comes from the same container settings that fed the path mappings above, so
    // files mapped in the command are also mounted in the container.
    @SuppressWarnings("deprecation") final VolumesBuilder volumesBinds = DockerProcessUtil.setupVolumesBinds(null, containerSettings);

    try {
      // A fresh compose client and Docker runtime are created for the account on every launch;
      // nothing is cached between calls.
      DockerComposeClient dockerComposeClient = new DockerComposeClient(RemoteDockerRuntime.create(data.getAccount(), project));
      DockerVolumesFrom[] volumesFroms = RubyDockerProcessUtil.getHelpersContainerVolumesFrom(dockerComposeClient.getDockerRuntime());
      DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerComposeClient);
      ComposeServiceUpCmd upServicesCmd = serviceClient.upServicesCmd()
        .withConfigurationPath(data.getComposeFilePaths())
        .withEnvs(data.getEnvs())
        .withServiceName(data.getComposeServiceName())
        .withEnvironment(env)
        .withCommand(command)
        .withWorkingDir(workingDir)
        .withVolumesFrom(volumesFroms)
        .withPorts(dockerComposePorts)
        .withVolumes(volumesBinds.build()); //TODO writable and mapped Gems
      // The up command's result carries the process of the target service, which becomes the
      // process handed to the handler.
      ComposeServiceUpCmdResult result = upServicesCmd.exec();
      return result.getTargetServiceProcess();
    }
    catch (WrappedInternalServerErrorException e) {
      // Catch order matters: the wrapped internal-server error and the server or IO failures each
      // get their own conversion, and Throwable last turns anything else, runtime exceptions
      // included, into a RemoteSdkException that keeps its message and cause.
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    catch (Throwable e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  /**
   * Get Docker Compose credentials instance for RubyRemoteSdkAdditionalData
   */
  @NotNull
  public static DockerComposeCredentialsHolder getDockerComposeCredentialsHolder(@NotNull RubyRemoteSdkAdditionalData commonCredentials) {
    // A Ref is used because the anonymous case class can only write to an effectively final
    // holder; the result stays null unless switchOnConnectionType calls process with credentials.
    Ref<DockerComposeCredentialsHolder> result = Ref.create();
    commonCredentials.switchOnConnectionType(
      new DockerComposeCredentialsCase() {
        @Override
        public void process(DockerComposeCredentialsHolder credentials) {
          result.set(credentials);
        }
      }
    );
    // Data whose connection type never reaches the docker-compose case, or that passes null
    // credentials, ends in an IllegalArgumentException with no message, so callers must only pass
    // docker-compose SDK data.
    if (result.isNull()) throw new IllegalArgumentException();
    return result.get();
  }
}
