/*
 * Downloads parts of a Ruby SDK that lives in a Docker image into local directories, using a
 * Docker application runtime built from the connection data. updateLocalGemsCopy builds that
 * runtime once, then passes a per-mapping download action to processPathMappingWithProgress. That
 * method walks the mappings, skips any whose local root is not inside a ruby_stubs directory,
 * updates the progress indicator, and stops when the user cancels or the SDK is disposed. Only the
 * second constructor sets the connection data, which getApplicationRuntime, getMachineName and
 * beforeRemoteSdkRemoved all read.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.docker.remoteRunRuntime.WrappedNotFoundException;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remote.RemoteCancelledException;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.jetbrains.plugins.ruby.remote.impl.RubyHelpersTransferConfig;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkTransfer;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

/**
 * A transfer which uses a docker container ({@link RemoteDockerRuntime})
 * to download files from a remote Ruby SDK.
 * @see RemoteDockerRuntime
 */
public class RubyDockerRemoteTransfer extends RemoteTransfer implements RubySdkTransfer {
  private static final Logger LOG = Logger.getInstance(RubyDockerRemoteTransfer.class);
  /**
   * Supplies the image and the Docker account for runtime creation. It is assigned only by the
   * second constructor.
   */
  private RubyDockerProcessConnectionData myDockerProcessConnectionData;

  @NotNull
  private final RubySdkSystemAccessor myAccessor;

  protected RubyDockerRemoteTransfer(@Nullable Project project,
                                     @Nullable Component ownerComponent,
                                     @NotNull HelpersTransferConfig helpersTransferConfig,
                                     @NotNull RubyRemoteSdkAdditionalData data) {
    super(project, ownerComponent, helpersTransferConfig);
    setTransferTaskModal(false);
    // Derived from the SDK's additional data and returned as is by getSystemAccessor.
    myAccessor = RubySdkSystemAccessor.from(data);
  }

  protected RubyDockerRemoteTransfer(@Nullable Project project,
                                     RubyDockerProcessConnectionData dockerProcessConnectionData,
                                     @NotNull RubyRemoteSdkAdditionalData data) {
    // No owner component is passed, and the helpers config is built from null instead of being
    // taken as an argument.
    super(project, null, new RubyHelpersTransferConfig(null));
    myDockerProcessConnectionData = dockerProcessConnectionData;
    setTransferTaskModal(false);
    myAccessor = RubySdkSystemAccessor.from(data);
  }

  @Override
  public void updateLocalGemsCopy(@NotNull Sdk sdk,
                                  @NotNull List<PathMappingSettings.PathMapping> pathMappings,
                                  @NotNull ProgressIndicator indicator)
    throws RemoteSdkException {
    // One runtime is built before the loop and shared by every mapping's download.
    RemoteDockerApplicationRuntime remoteDockerApplicationRuntime = getApplicationRuntime(sdk);
    processPathMappingWithProgress(sdk, pathMappings, indicator, (final PathMappingSettings.PathMapping pathMapping) ->
    {
      String localRoot = pathMapping.getLocalRoot();
      String remoteRoot = pathMapping.getRemoteRoot();
      try {
        // Copies the whole remote root into the local root, using the image name from
        // getMachineName as the machine name.
        remoteDockerApplicationRuntime.downloadDirectory(remoteRoot, new File(localRoot), null, getMachineName());
      }
      catch (WrappedNotFoundException e) {
        // A missing remote directory is only logged, so the remaining mappings still download.
        LOG.debug("Remote file not found: " + remoteRoot);
      }
      catch (IOException | ServerRuntimeException ex) {
        LOG.warn("Failed to download '" + remoteRoot + "' into '" + localRoot + "'");
        // Any other I/O or server failure aborts the whole update with the remote path in the
        // message.
        throw new RemoteSdkException(RubyDockerBundle.message("ruby.docker.download.failed", remoteRoot), ex);
      }
    });
  }

  @Override
  @NotNull
  public RubySdkSystemAccessor getSystemAccessor() {
    return myAccessor;
  }

  @Override
  public void moveFileToLocalPath(@NotNull String sourcePath,
                                  String newParentDir,
                                  boolean replaceExisting,
                                  @NotNull ProgressIndicator progressIndicator) throws IOException {
    // Always throws, whatever the arguments.
    throw new IOException("Not implemented");
  }

  @Override
  public void beforeRemoteSdkRemoved(@NotNull Sdk sdk) {
    // Removes the gems volume tied to this SDK before the SDK itself is removed.
    RubyDockerProcessUtil.removeRubyMineGemsVolume(sdk, getProject(), myDockerProcessConnectionData);
  }

  protected void processPathMappingWithProgress(@NotNull Sdk sdk,
                                                @NotNull List<PathMappingSettings.PathMapping> pathMappings,
                                                @NotNull ProgressIndicator indicator,
                                                @NotNull CopyMappingAction copyPathMapping)
    throws RemoteSdkException {

    indicator.setIndeterminate(false);
    int done = 0;
    for (PathMappingSettings.PathMapping pm : pathMappings) {
      // Checked before each mapping, so a cancel leaves directories that were already downloaded
      // in place and skips the rest.
      if (indicator.isCanceled() || RubySdkUtil.isRubySdkDisposed(sdk)) {
        throw new RemoteCancelledException(RubyDockerBundle.message("dialog.message.cancelled"));
      }

      // Only mappings whose local root lies under a ruby_stubs directory are copied; all others
      // are skipped without counting.
      if (!isRubyStubsDirectory(pm.getLocalRoot())) continue;

      try {
        indicator.setText2(RubyDockerBundle.message("ruby.docker.sdk.downloading", pm.getRemoteRoot()));
        copyPathMapping.processPathMapping(pm);
        done++;
        // The divisor includes skipped mappings. For example, with 5 mappings of which 2 are stub
        // directories, the bar stops at 2/5 = 0.4.
        indicator.setFraction(((double)done) / pathMappings.size());
      }
      catch (WrappedNotFoundException ignored) {

      }
      catch (RemoteCancelledException e) {
        // Rethrown as is, so a cancellation is not wrapped like the failures below.
        throw e;
      }
      catch (ServerRuntimeException | IOException | ExecutionException e) {
        // Converts server, I/O and execution failures into the RemoteSdkException the method
        // declares.
        throw DockerUtil.propagateRemoteSdkException(e);
      }
    }
  }

  @FunctionalInterface
  public interface CopyMappingAction {
    void processPathMapping(@NotNull PathMappingSettings.PathMapping mapping) throws ServerRuntimeException, IOException, ExecutionException;
  }

  private static boolean isRubyStubsDirectory(@Nullable String path) {
    if (path == null) return false;
    // Separators are normalised first, so a Windows path like C:\cache\ruby_stubs\x also matches.
    // A path ending in ruby_stubs with no trailing separator does not match.
    return FileUtil.toSystemIndependentName(path).contains("/ruby_stubs/");
  }

  @NotNull
  protected RemoteDockerApplicationRuntime getApplicationRuntime(@NotNull Sdk sdk) throws RemoteSdkException {
    Project project = getProject();
    // Without a project, null settings are passed when the volume binds are set up.
    DockerContainerSettings settings = (project != null) ? DockerContainerSettings.defaultSettings(project) : null;
    RubyDockerAgentDeploymentConfigImpl config =
      new RubyDockerAgentDeploymentConfigImpl(myDockerProcessConnectionData.getImage(),
                                              DockerProcessUtil.setupVolumesBinds(null, settings).build());

    // The gems volumes must be added to the config before the runtime is created from it.
    config.setupRubyMineGemsVolumes(sdk, project, myDockerProcessConnectionData, true);

    final RemoteDockerApplicationRuntime appRuntime;
    try {
      RemoteDockerRuntime runtime = RemoteDockerRuntime.create(myDockerProcessConnectionData.getAccount(), getProject());
      appRuntime = RemoteDockerApplicationRuntime.create(runtime, config);
    }
    catch (ServerRuntimeException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    return appRuntime;
  }

  @Nullable
  protected String getMachineName() throws RemoteSdkException {
    return myDockerProcessConnectionData.getImage();
  }
}
