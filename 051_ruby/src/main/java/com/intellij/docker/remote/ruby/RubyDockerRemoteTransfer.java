/*
 * Remote transfer for a Ruby SDK that lives in a Docker image. Helpers are not uploaded. Updating
 * the local gems copy creates a container from the SDK image and downloads each mapped remote
 * directory into its local root. The download runs as a progress task, either on its own or under
 * an indicator that is already running. An error raised inside the task is carried out of it and
 * rethrown to the caller.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedNotFoundException;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RubyHelpersTransferConfig;
import org.jetbrains.plugins.ruby.remote.RubyRemoteTransfer;

public class RubyDockerRemoteTransfer extends RemoteTransfer implements RubyRemoteTransfer {
  /**
   * Supplies the Docker account and image name for the container that this transfer creates.
   */
  private RubyDockerProcessConnectionData myDockerProcessConnectionData;

  protected RubyDockerRemoteTransfer(@Nullable Project project,
                                     RubyDockerProcessConnectionData dockerProcessConnectionData) {
    super(project, null, new RubyHelpersTransferConfig(null));
    myDockerProcessConnectionData = dockerProcessConnectionData;
  }

  @Override
  public void uploadHelpers() throws ExecutionException {
    // do nothing
  }

  @Override
  public void updateLocalGemsCopy(@NotNull List<? extends PathMappingSettings.PathMapping> pathMappings) throws RemoteSdkException {
    // The task body cannot throw the checked exception, so it is stored here and rethrown once the
    // task has finished.
    Ref<RemoteSdkException> error = new Ref<>();
    Task process = createTask(getProject(),
                              "Downloading Ruby SDK with gems",
                              true,
                              indicator -> {
                                try {
                                  downloadSdk(pathMappings);
                                }
                                catch (RemoteSdkException e) {
                                  error.set(e);
                                }
                              });
    // With no indicator on this thread, the task goes through the progress manager; otherwise it
    // runs directly under the current indicator, so progress appears where it is already shown.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      ProgressManager.getInstance().run(process);
    }
    else {
      process.run(ProgressManager.getInstance().getProgressIndicator());
    }
    if (!error.isNull()) {
      throw error.get();
    }
  }

  private void downloadSdk(@NotNull List<? extends PathMappingSettings.PathMapping> pathMappings) throws RemoteSdkException {
    Project project = getProject();
    // Volume binds come from the project's default container settings, or from none without a
    // project.
    DockerContainerSettings containerSettings = project != null ? DockerContainerSettings.defaultSettings(project) : null;
    RubyDockerAgentDeploymentConfigImpl config =
      new RubyDockerAgentDeploymentConfigImpl(myDockerProcessConnectionData.getImage(),
                                              DockerProcessUtil.setupVolumesBinds(null, containerSettings).build());
    RemoteDockerApplicationRuntime applicationRuntime;
    try {
      RemoteDockerRuntime dockerRuntime = RemoteDockerRuntime.create(myDockerProcessConnectionData.getAccount(), getProject());
      // Every mapping in the loop below is downloaded from this one container.
      applicationRuntime = RemoteDockerApplicationRuntime.create(dockerRuntime, config);
    }
    catch (ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }

    // For each mapping, the remote root inside the container is copied into its local root. A
    // missing path skips only that mapping, while any other failure aborts the whole update.
    for (PathMappingSettings.PathMapping mapping : pathMappings) {
      try {
        File targetDir = new File(mapping.getLocalRoot());
        applicationRuntime.downloadDirectory(mapping.getRemoteRoot(), targetDir, null, myDockerProcessConnectionData.getImage());
      } catch (WrappedNotFoundException e) {
        // paths missing in the container are skipped
      } catch (ServerRuntimeException | IOException e) {
        throw DockerUtil.propagateRemoteSdkException(e);
      }
    }
  }

}
