package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeProcessConnectionData;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeProcessUtil;
import com.intellij.docker.remote.ruby.compose.RubyDockerComposeRemoteTransfer;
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

/**
 * Ruby SDKs in a Docker image or a Docker Compose service: their files move through the Docker transfers, and their
 * processes start through the remote runner.
 */
public final class RubyDockerRemoteSdkConfigurator implements RubyRemoteSdkConfigurator {
  @Override
  public boolean supports(@NotNull RemoteSdkAdditionalData data) {
    return RubyDockerUtil.isRubyDockerSdkAdditionalData(data) || RubyDockerComposeUtil.isRubyDockerComposeSdkAdditionalData(data);
  }

  @Override
  public AbstractRunner buildRunner(@NotNull RubyRemoteSdkAdditionalData additionalData, @Nullable Module module) {
    return RemoteRunner.getRunner(additionalData, module);
  }

  @Override
  public RubyRemoteTransfer buildRemoteTransfer(@Nullable Project project, @NotNull RubyRemoteSdkAdditionalData data) {
    if (RubyDockerUtil.isRubyDockerSdkAdditionalData(data)) {
      return new RubyDockerRemoteTransfer(project, new RubyDockerProcessConnectionData(data, DockerProcessUtil.getDockerCredentialsHolder(data)));
    }
    return new RubyDockerComposeRemoteTransfer(project, new RubyDockerComposeProcessConnectionData(
      data, RubyDockerComposeProcessUtil.getDockerComposeCredentialsHolder(data))) { };
  }
}
