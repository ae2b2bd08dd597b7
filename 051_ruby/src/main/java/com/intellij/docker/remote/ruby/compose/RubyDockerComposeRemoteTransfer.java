/*
 * Moves Ruby SDK files between a docker-compose service and the local machine. No helpers are
 * uploaded. updateLocalGemsCopy refreshes local gem copies by running the compose service with
 * /bin/true, then downloading each mapped remote root from that container into its local root. The
 * download runs as a progress task; errors are stored and rethrown to the caller once the task's
 * run returns.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.compose.configuration.beans.common.RestartPolicy;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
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

public class RubyDockerComposeRemoteTransfer extends RemoteTransfer implements RubyRemoteTransfer {

  /**
   * The service is run only to obtain a container whose files can be copied; /bin/true exits at
   * once with success, so the service does nothing.
   */
  public static final String BIN_TRUE_CMD = "/bin/true";
  private RubyDockerComposeProcessConnectionData myDockerComposeProcessConnectionData;

  protected RubyDockerComposeRemoteTransfer(@Nullable Project project,
                                            RubyDockerComposeProcessConnectionData dockerComposeProcessConnectionData) {
    super(project, null, new RubyHelpersTransferConfig(null));
    myDockerComposeProcessConnectionData = dockerComposeProcessConnectionData;
  }

  @Override
  public void uploadHelpers() throws ExecutionException {
    // nothing to upload
  }

  @Override
  public void updateLocalGemsCopy(@NotNull List<? extends PathMappingSettings.PathMapping> pathMappings) throws RemoteSdkException {
    Ref<RemoteSdkException> error = new Ref<>();

    // The task body cannot throw checked exceptions, so each failure is stored in the Ref, with
    // server and IO errors wrapped as RemoteSdkException keeping the message and cause.
    final Task process = createTask(getProject(), "Downloading Ruby SDK with gems", true, indicator -> {
      try {
        downloadSdk(pathMappings);
      }
      catch (RemoteSdkException e) {
        error.set(e);
      }
      catch (ServerRuntimeException e) {
        error.set(new RemoteSdkException(e.getMessage(), e));
      }
      catch (IOException e) {
        error.set(new RemoteSdkException(e.getMessage(), e));
      }
    });

    // Without a current indicator the task is handed to the ProgressManager; inside an existing
    // progress it runs directly on that indicator.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      ProgressManager.getInstance().run(process);
    }
    else {
      process.run(ProgressManager.getInstance().getProgressIndicator());
    }

    // The stored error is read only after the run call returns, so a failure inside the task
    // reaches the caller as the original or wrapped RemoteSdkException.
    if (!error.isNull()) throw error.get();
  }

  private void downloadSdk(@NotNull List<? extends PathMappingSettings.PathMapping> pathMappings) throws RemoteSdkException,
                                                                                                         ServerRuntimeException,
                                                                                                         IOException {
    RubyDockerComposeProcessConnectionData data = myDockerComposeProcessConnectionData;
    // Each download builds its own compose client and Docker runtime from the stored connection
    // data's account.
    DockerComposeClient dockerComposeClient = new DockerComposeClient(RemoteDockerRuntime.create(data.getAccount(), getProject()));
    DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerComposeClient);
    // Restart policy "no restart" keeps the container from being restarted after /bin/true exits.
    ComposeServiceRunCmd runServiceCmd = serviceClient.runServiceCmd()
      .withConfigurationPath(data.getComposeFilePaths())
      .withEnvs(data.getEnvs())
      .withServiceName(data.getComposeServiceName())
      .withCommand(BIN_TRUE_CMD)
      .withRestartPolicy(RestartPolicy.noRestart());

    RemoteDockerApplicationRuntime serviceApplicationRuntime;
    try {
      serviceApplicationRuntime = runServiceCmd.exec();
    }
    catch (InterruptedException e) {
      // An interrupt becomes a RemoteSdkException with a fixed message and no cause.
      throw new RemoteSdkException("Download interrupted");
    }
    catch (ServerRuntimeException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
    catch (IOException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
    // Mappings are handled in list order: a remote root that does not exist is skipped, while any
    // other server or IO failure aborts the remaining mappings.
    for (PathMappingSettings.PathMapping mapping : pathMappings) {
      try {
        File targetDir = new File(mapping.getLocalRoot());
        // Each remote root is copied into the directory named by its local root through the
        // account's machine, so a mapping of /usr/local/bundle to a local cache folder fills that
        // folder from the container.
        serviceApplicationRuntime.downloadDirectory(mapping.getRemoteRoot(), targetDir, null, data.getAccount().getMachine());
      }
      catch (WrappedNotFoundException e) {
        // a missing remote directory is skipped
      }
      catch (ServerRuntimeException | IOException e) {
        throw DockerUtil.propagateRemoteSdkException(e);
      }
    }
  }
}
