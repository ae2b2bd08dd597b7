/*
 * Runs Ruby commands inside Docker containers and provides a shared helpers container built from
 * the local Ruby helper directories. createDockerProcess turns a GeneralCommandLine into a
 * container deployment config and then starts it. The config takes volume bindings with matching
 * path mappings, remote paths, ports, environment, network, links and extra hosts from the
 * project's default container settings. startDockerProcess wraps the started process in a handler.
 * The helpers container is looked up by a name carrying the build version, and the image build is
 * handed to the runtime as an initializer when that container is not found.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.ExtraHostsBuilder;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentBuildImageConfig;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedInternalServerErrorException;
import com.intellij.docker.remote.run.runtime.WrappedNotFoundException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.AbstractPathMapper;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RubySshRemoteTransfer;
import org.jetbrains.plugins.ruby.ruby.run.PortForwarding;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommandLineData;

public class RubyDockerProcessUtil {
  /**
   * Repository of the helpers image; the build version is used as its tag.
   */
  public static final String RUBYMINE_HELPERS_IMAGE_REPOSITORY = "rubymine_helpers";
  /**
   * Label set on the helpers image, with the helpers version as its value.
   */
  public static final String RUBYMINE_HELPERS_VERSION_LABEL = "com.jetbrains.rubymine_helpers.version";

  /**
   * Returns one read-only volumes-from entry for the helpers container, creating that container
   * first if needed. Its id is read once and captured by the anonymous entry.
   */
  public static DockerVolumesFrom[] getHelpersContainerVolumesFrom(RemoteDockerRuntime dockerRuntime) throws IOException, ServerRuntimeException {
    final String containerId = getHelpersContainer(dockerRuntime).getContainerId();
    return new DockerVolumesFrom[]{new DockerVolumesFrom() {
      @Override
      public String getContainerId() {
        return containerId;
      }

      @Override
      public boolean isReadOnly() {
        return true;
      }
    }};
  }

  /**
   * Synchronized so concurrent callers cannot both miss the lookup and create the same named
   * container twice.
   */
  private synchronized static RemoteDockerApplicationRuntime getHelpersContainer(RemoteDockerRuntime dockerRuntime)
    throws IOException, ServerRuntimeException {
    // Image tag and container name both carry the build version, so the same version reuses its
    // container and another version gets its own.
    String helpersTag = DockerProcessUtil.getBuildVersion();
    String imageName = RUBYMINE_HELPERS_IMAGE_REPOSITORY + ":" + helpersTag;
    String containerName = "rubymine_helpers_" + helpersTag;

    RemoteDockerApplicationRuntime applicationRuntime = dockerRuntime.findContainerByName(containerName);
    if (applicationRuntime != null) return applicationRuntime;

    HashMap<String, String> env = ContainerUtil.newHashMap();
    DockerAgentDeploymentConfigImpl config = new DockerAgentDeploymentConfigImpl(imageName, null)
      .withCommand(DockerProcessUtil.getShContainerCommand())
      .withEnvs(env)
      .withContainerName(containerName);
    // The image build is passed as a callback that the runtime uses to initialize the image; the
    // config names the image only.
    return RemoteDockerApplicationRuntime.createWithImageInitialization(dockerRuntime, config,
                                                                        () -> buildHelpersImage(dockerRuntime, imageName, helpersTag));
  }

  private static void buildHelpersImage(@NotNull RemoteDockerRuntime dockerRuntime,
                                        @NotNull String imageName,
                                        @NotNull String helpersVersion) throws IOException, ServerRuntimeException {
    // Temporary Dockerfile; the last argument marks it for deletion on exit.
    File dockerfile = FileUtil.createTempFile("rubymine_helpers_", ".dockerfile", true);
    final PrintWriter printWriter = new PrintWriter(dockerfile);
    try {
      // An image from scratch that holds only the helper files, copied into the helpers directory
      // and declared a volume so other containers can mount it through volumes-from.
      printWriter.println("FROM scratch");
      printWriter.println("LABEL " + RUBYMINE_HELPERS_VERSION_LABEL + "=" + helpersVersion);
      printWriter.println("LABEL com.jetbrains.docker.helper.image=");
      printWriter.println("ENV RUBYMINE_HELPERS_DIRECTORY /opt/.rubymine_helpers/rb");
      printWriter.println("WORKDIR ${RUBYMINE_HELPERS_DIRECTORY}");
      printWriter.println("COPY . ${RUBYMINE_HELPERS_DIRECTORY}");
      printWriter.println("VOLUME ${RUBYMINE_HELPERS_DIRECTORY}");
    }
    finally {
      // Closing flushes the writer, so the Dockerfile is complete before it is archived below.
      printWriter.close();
    }
    // Each helper path becomes a directory packed into the build archive next to the Dockerfile,
    // which is what COPY . picks up.
    List<File> helperDirs = RubySshRemoteTransfer.getHelpersPaths().stream().map(s -> new File(s)).collect(Collectors.toList());
    File dockerImageArchive = DockerProcessUtil.buildDockerImageArchive(dockerfile, helperDirs.toArray(new File[helperDirs.size()]));
    DockerAgentBuildImageConfig config = new DockerAgentBuildImageConfig(imageName, dockerImageArchive, true);
    RemoteDockerApplicationRuntime.create(dockerRuntime, config);
  }

  public static ProcessHandler startDockerProcess(@Nullable Project project,
                                                  @NotNull RubyDockerProcessConnectionData data,
                                                  @NotNull GeneralCommandLine commandLine,
                                                  @NotNull AbstractPathMapper pathMapper) throws RemoteSdkException {
    DockerExecProcess process = createDockerProcess(project, pathMapper, data, commandLine);
    return new RubyDockerProcessHandler(process, commandLine.getCommandLineString(), null);
  }

  @NotNull
  public static DockerExecProcess createDockerProcess(@Nullable Project project,
                                                      @NotNull final AbstractPathMapper pathMapper,
                                                      @NotNull RubyDockerProcessConnectionData data,
                                                      @NotNull GeneralCommandLine commandLine) throws RemoteSdkException {
    // Without a project there are no container settings, and every settings-driven step below is
    // skipped.
    final DockerContainerSettings containerSettings = project != null ? DockerContainerSettings.defaultSettings(project) : null;
    final DockerExecProcess process;
    try {
      DockerCloudConfiguration account = data.getAccount();
      RemoteDockerRuntime dockerRuntime = RemoteDockerRuntime.create(account, project);
      RubyDockerAgentDeploymentConfigImpl config = new RubyDockerAgentDeploymentConfigImpl(data.getImage(),
                                                                                           DockerProcessUtil
                                                                                             .setupVolumesBinds(null, containerSettings)
                                                                                             .build());
      // Each host-to-container volume binding also becomes a path mapping, so local paths under a
      // bound host directory convert to container paths. This cast requires the mapper to be a
      // PathMappingSettings.
      if (containerSettings != null) {
        for (DockerVolumeBindingImpl binding : containerSettings.getVolumeBindings()) {
          ((PathMappingSettings)pathMapper).addMapping(binding.getHostPath(), binding.getContainerPath());
        }
      }
      // The work directory is converted to its container path once the mappings are in. A null work directory is left
      // unset.
      if (commandLine.getWorkDirectory() != null) {
        commandLine.setWorkDirectory(pathMapper.convertToRemote(commandLine.getWorkDirectory().getPath()));
      }

      config.withEntrypoint();
      // What the console types reaches the container's stdin.
      config.withStdinOpen(true);
      // The executable and command line are handed over with the mapper that now includes the
      // volume mappings.
      config.setupRemoteCommandLine(pathMapper, commandLine, commandLine.getExePath());
      config.setupHelpers(dockerRuntime);

      PortsBuilder portsBuilder = PortsBuilder.builder();

      RubyCommandLineData rubyCommandLineData = commandLine.getUserData(RubyCommandLine.COMMAND_LINE_DATA_KEY);
      if (containerSettings != null) {
        portsBuilder.addPortBindings(containerSettings.getPortBindings());
      }

      if (rubyCommandLineData != null) {
        Collection<PortForwarding> portForwardings = rubyCommandLineData.getUserData(RubyCommandLineData.PORT_FORWARDING_KEY);
        if (portForwardings != null) {
          for (PortForwarding portForwarding : portForwardings) {
            // Each forwarding adds a binding from its remote port to its local port, after any
            // bindings taken from the container settings.
            portsBuilder.addPortBinding(portForwarding.getRemotePort(), portForwarding.getLocalPort());
          }
        }
      }

      // Publishing all ports replaces the explicit bindings collected above, while the exposed
      // ports are set in both cases.
      if (containerSettings != null && containerSettings.isPublishAllPorts()) {
        config.withPublishAllPorts(true);
      }
      else {
        config.withPortBindings(portsBuilder.buildPortBindings());
      }

      config.withExposedPorts(portsBuilder.buildExposedPorts());

      // Command-line variables are added first and container-settings variables after them; the
      // IDE's own environment is not passed into the container.
      EnvsBuilder envsBuilder = EnvsBuilder.builder().addEnvs(commandLine.getEnvironment());
      if (containerSettings != null) {
        envsBuilder.addEnvs(containerSettings.getEnvVars());
      }
      config.withEnvs(envsBuilder.withPassParentEnvironment(false).buildEnvs());

      // A disabled network takes precedence over a network mode, and an empty or null mode leaves
      // the default.
      if (containerSettings != null) {
        if (containerSettings.isNetworkDisabled()) {
          config.withNetworkDisabled(true);
        }
        else if (StringUtil.isNotEmpty(containerSettings.getNetworkMode())) {
          config.withNetworkMode(containerSettings.getNetworkMode());
        }
      }
      if (containerSettings != null) {
        config.withLinks(containerSettings.getLinks());
      }

      if (containerSettings != null) {
        config.withExtraHosts(ExtraHostsBuilder.builder().addExtraHosts(containerSettings.getExtraHosts()).build());
      }
      process = DockerExecProcess.Factory.startProcessWithRemove(dockerRuntime, config);
    }
    catch (WrappedNotFoundException e) {
      // Docker errors are converted to RemoteSdkException, and a not-found error is reported
      // together with the requested image name.
      throw DockerUtil.propagateNotFoundException(e, data.getImage());
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    return process;
  }
}
