package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeProcessConnectionData;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeProcessUtil;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeRemoteTransfer;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RemoteRunner;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkConfigurator;
import org.jetbrains.plugins.ruby.remote.RubyRemoteTransfer;
import org.jetbrains.plugins.ruby.ruby.run.AbstractRunner;
import org.jetbrains.plugins.ruby.ruby.run.RubyCommandLine;

/**
 * Ruby SDKs in a Docker image or a Docker Compose service: their files move through the Docker transfers; a Docker
 * SDK's processes start in a container of its image.
 */
public final class RubyDockerRemoteSdkConfigurator implements RubyRemoteSdkConfigurator {
  @Override
  public boolean supports(@NotNull RemoteSdkAdditionalData data) {
    return RubyDockerUtil.isRubyDockerSdkAdditionalData(data) || RubyDockerComposeUtil.isRubyDockerComposeSdkAdditionalData(data);
  }

  /** A Docker SDK's processes start through the Docker runner, a Compose SDK's through the remote runner. */
  @Override
  public AbstractRunner buildRunner(@NotNull RubyRemoteSdkAdditionalData additionalData, @Nullable Module module) {
    return RubyDockerUtil.isRubyDockerSdkAdditionalData(additionalData) ? new DockerRunner(additionalData, module)
                                                                        : RemoteRunner.getRunner(additionalData, module);
  }

  @Override
  public RubyRemoteTransfer buildRemoteTransfer(@Nullable Project project, @NotNull RubyRemoteSdkAdditionalData data) {
    if (RubyDockerUtil.isRubyDockerSdkAdditionalData(data)) {
      return new RubyDockerRemoteTransfer(project, new RubyDockerProcessConnectionData(data, DockerProcessUtil.getDockerCredentialsHolder(data)));
    }
    return new RubyDockerComposeRemoteTransfer(project, new RubyDockerComposeProcessConnectionData(
      data, RubyDockerComposeProcessUtil.getDockerComposeCredentialsHolder(data))) { };
  }

  /** The remote runner whose processes run in a container of the SDK's image, on the SDK's Docker server. */
  private static final class DockerRunner extends RemoteRunner {
    DockerRunner(@NotNull RubyRemoteSdkAdditionalData data, @Nullable Module module) {
      super(data, module);
    }

    @Override
    public @NotNull ProcessHandler createProcessHandler(@NotNull RubyCommandLine commandLine, @Nullable String runnerId, boolean allocatePty)
      throws ExecutionException {
      return RubyDockerProcessUtil.startDockerProcess(myProject, new RubyDockerProcessConnectionData(
        myData, DockerProcessUtil.getDockerCredentialsHolder(myData)), commandLine, myData.getPathMappings());
    }
  }
}
