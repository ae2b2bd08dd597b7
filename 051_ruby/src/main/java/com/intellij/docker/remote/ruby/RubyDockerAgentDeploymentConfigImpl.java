package com.intellij.docker.remote.ruby;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.AbstractPathMapper;
import com.jetbrains.plugins.remotesdk.RemoteProcessUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The container config of a Ruby process: its command line with paths in container form, and the
 * read-only helpers container mounted into it.
 */
public class RubyDockerAgentDeploymentConfigImpl extends DockerAgentDeploymentConfigImpl {
  public RubyDockerAgentDeploymentConfigImpl(@NotNull String image, @Nullable DockerVolumeBinding[] volumesBinding) {
    super(image, volumesBinding);
  }

  /**
   * The command is the executable and parameters with mapped local paths in container form; the
   * working directory is taken as it stands.
   */
  public void setupRemoteCommandLine(@NotNull AbstractPathMapper pathMapper, @NotNull GeneralCommandLine commandLine, @Nullable String exePath) {
    withCommand(RemoteProcessUtil.buildRemoteCommand(pathMapper, commandLine.getCommandLineList(exePath)));
    if (commandLine.getWorkDirectory() != null) {
      withWorkingDir(commandLine.getWorkDirectory().getPath());
    }
  }

  public void setupHelpers(@NotNull RemoteDockerRuntime dockerRuntime) throws IOException, ServerRuntimeException {
    withVolumesFrom(RubyDockerProcessUtil.getHelpersContainerVolumesFrom(dockerRuntime));
  }
}
