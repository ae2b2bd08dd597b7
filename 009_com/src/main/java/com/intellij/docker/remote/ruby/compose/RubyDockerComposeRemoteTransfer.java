/*
 * Moves a Ruby SDK's files between the IDE and a Docker Compose service. Gems are copied into
 * local folders either with `docker cp` from the service's running container or, when that is off
 * or fails, by the inherited copy. The container ID is found with `docker compose ps -q
 * <service>`. The runtime is built by starting the service detached with a no-op command and the
 * RubyMine gems volume. The connection data made in the constructor is shared by the runtime
 * setup, the volume removal when the SDK is deleted, and the machine lookup.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.DockerSettings;
import com.intellij.docker.agent.compose.beans.RestartPolicy;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.compose.process.DockerComposeProcessUtil;
import com.intellij.docker.remote.ruby.RubyDockerRemoteTransfer;
import com.intellij.docker.remote.ruby.settings.RubyDockerSettings;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PathMappingSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.remote.impl.RubyHelpersTransferConfig;

public class RubyDockerComposeRemoteTransfer extends RubyDockerRemoteTransfer {
  private static final Logger LOG = Logger.getInstance(RubyDockerComposeRemoteTransfer.class);

  private final RubyDockerComposeProcessConnectionData
    myDockerComposeProcessConnectionData;

  protected RubyDockerComposeRemoteTransfer(@Nullable Project project, @NotNull RubyRemoteSdkAdditionalData data) {
    // The superclass gets a null in place of its second argument and a helpers config built from
    // null.
    super(project, null, new RubyHelpersTransferConfig(null), data);
    DockerComposeCredentialsHolder credentialsHolder = RubyDockerComposeProcessUtil.getDockerComposeCredentialsHolder(data);
    // Built once from the SDK data and the compose credentials, then reused by every later call on
    // this instance.
    myDockerComposeProcessConnectionData = new RubyDockerComposeProcessConnectionData(data, credentialsHolder);
  }

  @Override
  public void updateLocalGemsCopy(@NotNull Sdk sdk,
                                  @NotNull List<PathMappingSettings.PathMapping> mappingsToCopy,
                                  @NotNull ProgressIndicator indicator) throws RemoteSdkException {
    LOG.debug("Updating local gems for ", sdk, "; mappings: ", mappingsToCopy, "; on ", Thread.currentThread().getName());

    // If copying with `docker cp` is enabled try to use it.
    if (RubyDockerSettings.isCopyWithDockerCp()) {
      // Any failure here leaves the method without returning, so control falls through to the
      // inherited copy below.
      try {
        String dockerPath = DockerSettings.getInstance().getDockerPath();
        String containerId = getSdkContainerId(sdk);
        if (containerId != null) {
          // Each mapping is copied in turn from the same container, and the return skips the
          // inherited copy. A service with no running container gives a null ID and takes the else
          // branch.
          processPathMappingWithProgress(sdk, mappingsToCopy, indicator, (m) -> copyMappingFromContainer(dockerPath, containerId, m));
          return;
        }
        else {
          LOG.warn("Can't find container to copy gems from");
        }
      }
      catch (ExecutionException e) {
        // An ExecutionException raised in the try, such as a failed `docker compose ps`, is only
        // logged, and the inherited copy runs instead.
        LOG.warn(e);
      }
    }

    // Reached when `docker cp` copying is off, no container was found, or an ExecutionException
    // was caught.
    super.updateLocalGemsCopy(sdk, mappingsToCopy, indicator);
  }

  private static void copyMappingFromContainer(@NotNull String dockerPath,
                                               @NotNull String containerId,
                                               @NotNull PathMappingSettings.PathMapping mapping) throws IOException, ExecutionException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("Copying: " + mapping.getRemoteRoot() + " to: " + mapping.getLocalRoot());
    }
    // The local root is removed first; `docker cp` into an existing directory would place the
    // source folder inside it and nest the gems one level too deep.
    FileUtil.delete(new File(mapping.getLocalRoot()));
    // Builds `docker cp <id>:<remote> <local>`; for container abc and remote root
    // /usr/local/bundle, the source argument is "abc:/usr/local/bundle".
    GeneralCommandLine copyFolderCommandLine = new GeneralCommandLine(dockerPath,
                                                                      "cp",
                                                                      containerId + ":" + mapping.getRemoteRoot(),
                                                                      mapping.getLocalRoot());
    ProcessOutput output = ExecUtil.execAndGetOutput(copyFolderCommandLine);
    // A non-zero exit is logged when verbose logging is on, and is then reported as an
    // ExecutionException.
    if (output.getExitCode() != 0) {
      logIfNecessary("Command `docker cp` failed:", output, copyFolderCommandLine);
      throw new ExecutionException("Command `docker cp` failed with exit code " + output.getExitCode() + ": " + output.getStderr());
    }
  }

  /**
   * Returns null when the SDK has no compose credentials, no service name, `ps` exits non-zero, or
   * prints nothing. It throws only if the process itself cannot be run.
   */
  private static @Nullable String getSdkContainerId(@NotNull Sdk sdk) throws ExecutionException {
    DockerComposeCredentialsHolder dockerComposeCredentialsHolder = RubyDockerComposeUtil.getDockerComposeCredentialsHolder(sdk);
    if (dockerComposeCredentialsHolder == null) return null;
    String serviceName = RubyDockerComposeUtil.getServiceName(sdk);
    if (serviceName == null) {
      LOG.warn("Can't find service for SDK:" + sdk);
      return null;
    }
    List<String> dockerComposePsArguments = RubyDockerComposeUtil.buildDockerComposeCommandPrefix(dockerComposeCredentialsHolder);
    // Arguments are appended to the prefix list, so it must be mutable. For service "web" the
    // command ends in `ps -q web`, which prints only container IDs.
    dockerComposePsArguments.add("ps");
    dockerComposePsArguments.add("-q");
    dockerComposePsArguments.add(serviceName);
    GeneralCommandLine getContainerIdCommandLine = new GeneralCommandLine(dockerComposePsArguments);
    ProcessOutput output = ExecUtil.execAndGetOutput(getContainerIdCommandLine);
    if (output.getExitCode() == 0) {
      List<String> stdoutLines = output.getStdoutLines();
      // Only the first line is used, so if the service has several containers the first ID listed
      // is chosen. Empty output means the service has no container.
      if (stdoutLines.size() > 0 && stdoutLines.get(0).length() > 0) {
        return stdoutLines.get(0);
      }
      else {
        LOG.warn("There is no container for service '" + serviceName + "': ");
      }
    }
    else {
      logIfNecessary("Failed to find SDK container", output, getContainerIdCommandLine);
    }
    return null;
  }

  @Override
  public void beforeRemoteSdkRemoved(@NotNull Sdk sdk) {
    // Deletes the gems volume tied to this SDK, using the connection data built in the
    // constructor.
    RubyDockerComposeProcessUtil.removeRubyMineGemsVolume(sdk, getProject(), myDockerComposeProcessConnectionData);
  }

  private static void logIfNecessary(String errorMessage, ProcessOutput output, GeneralCommandLine commandLine) {
    // Details go to the log only when this registry flag is on; otherwise a failed command leaves
    // no stdout or stderr in the log.
    if (Registry.is("ruby.docker.verbose.logging")) {
      LOG.warn(String.format("%s: \n: command line:%s\nStdout: %s\nStderr: %s",
                             errorMessage,
                             commandLine,
                             output.getStdout(),
                             output.getStderr()));
    }
  }

  @Override
  protected @NotNull RemoteDockerApplicationRuntime getApplicationRuntime(@NotNull Sdk sdk) throws RemoteSdkException {
    RubyDockerComposeProcessConnectionData data = myDockerComposeProcessConnectionData;
    Project project = getProject();

    RemoteDockerRuntime dockerRuntime;

    try {
      // A ServerRuntimeException is turned into a RemoteSdkException by DockerUtil.
      dockerRuntime = RemoteDockerRuntime.create(data.getAccount(), project);
    }
    catch (ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }

    // Without a project there are no default container settings, and null is passed on to the
    // volume setup.
    DockerContainerSettings containerSettings = project != null ? DockerContainerSettings.defaultSettings(project) : null;

    VolumesBuilder volumesBinds = DockerProcessUtil.setupVolumesBinds(null, containerSettings);

    RubyRemoteSdkAdditionalData additionalData = RubyRemoteSdkAdditionalData.notNullFrom(sdk);
    // Add <container gem folder> and mapping rubymine gems -> container gem folder
    RubyDockerComposeProcessUtil.addRubyMineGemsVolume(volumesBinds, additionalData, project, data.getEnvs(), data, true);

    DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerRuntime);
    // Runs the configured compose service with the connection's compose files, environment and
    // service name, mounting the gems volume.
    ComposeServiceRunCmd runServiceCmd = serviceClient
      .runServiceCmd()
      .withConfigurationPath(data.getComposeFilePaths())
      .withEnvs(data.getEnvs())
      .withServiceName(data.getComposeServiceName())
      .withCommand("/bin/true")
      .withRestartPolicy(RestartPolicy.noRestart())
      .withVolumes(volumesBinds.build());

    try {
      // The detached run yields the container's name or ID, which is then used to look up the
      // container runtime.
      String serviceContainerNameOrId = runServiceCmd.execDetached();
      return DockerComposeProcessUtil.getDockerComposeContainer(dockerRuntime, serviceContainerNameOrId);
    }
    catch (ServerRuntimeException | ExecutionException | IOException e) {
      // All three failure kinds are wrapped in one RemoteSdkException that keeps the original
      // message and cause.
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  @Override
  protected @Nullable String getMachineName() throws RemoteSdkException {
    // Takes the machine from the Docker account in the shared connection data.
    return myDockerComposeProcessConnectionData.getAccount().getMachine();
  }
}
