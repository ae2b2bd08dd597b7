/*
 * Moves files between this machine and a remote Ruby SDK host over SSH. It uploads the local Ruby
 * helper scripts to the remote helpers folder and downloads remote gem folders into local copies.
 * Each transfer uses rsync when RSyncUtil allows it. Otherwise it goes through a web-deployment
 * connection, which scans the files into transfer operations and runs them one by one. Both public
 * transfers wrap their work in a cancellable task that runs under the current progress indicator,
 * or through ProgressManager on the UI thread when there is none. One shared function appends
 * "/rb" to the helper paths on both sides.
 */
package org.jetbrains.plugins.ruby.remote;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Progressive;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.UIUtil;
import com.jcraft.jsch.SftpException;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.remotesdk.RSyncUtil;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.ruby.RubyUtil;

public class RubySshRemoteTransfer extends RemoteTransfer implements RubyRemoteTransfer {
  private static final Logger LOG = Logger.getInstance(RubyRemoteTransfer.class);

  /**
   * Maps a base path to its "rb" subfolder, so "/opt/helpers" becomes "/opt/helpers/rb". A null or
   * empty input yields null, which keeps an unset helpers path from turning into "/rb".
   */
  private static final Function<String, String> APPEND_RB_FOLDER = input -> {
    if (StringUtil.isEmpty(input)) return null;
    return input + "/rb";
  };

  /**
   * Copies the remote and local roots of an IDE path mapping into a deployment mapping, so the
   * publish config can match local gem folders to remote ones.
   */
  private static final Function<PathMappingSettings.PathMapping, DeploymentPathMapping> PATH_MAPPING_TO_DEPLOYMENT_MAPPING = pathMapping -> {
    assert pathMapping != null;
    final DeploymentPathMapping mapping = new DeploymentPathMapping();
    mapping.setDeployPath(pathMapping.getRemoteRoot());
    mapping.setLocalPath(pathMapping.getLocalRoot());
    return mapping;
  };

  public RubySshRemoteTransfer(@Nullable Project p, @NotNull RemoteSdkCredentials data) {
    super(p, null, data);
    // The project may be null, but a default project fails this assertion.
    LOG.assertTrue(p == null || !p.isDefault(), "Must not use a default project for remote transfer");
  }

  /**
   * Gives the remote folder the helpers go to: the credentials' helpers path plus "/rb", or null
   * when no helpers path is set.
   */
  private static String getRemoteHelpersPath(@NotNull RemoteSdkProperties data) {
    return APPEND_RB_FOLDER.apply(data.getHelpersPath());
  }

  /**
   * Collections2.transform returns a lazy view, so APPEND_RB_FOLDER runs again each time the
   * result is iterated.
   */
  public static Collection<String> getHelpersPaths() {
    return Collections2.transform(RubyUtil.getScriptBasePaths(), APPEND_RB_FOLDER);
  }

  @NotNull
  public static PathMappingSettings getHelpersMappings(@NotNull RemoteSdkProperties data) {
    // Every local helpers root maps to the same remote folder. For example, local roots "/a" and
    // "/b" with remote "/h" give the mappings "/a/rb"→"/h/rb" and "/b/rb"→"/h/rb".
    String remotePath = getRemoteHelpersPath(data);
    PathMappingSettings mappingSettings = new PathMappingSettings();
    for (String localPath : getHelpersPaths()) {
      mappingSettings.addMapping(localPath, remotePath);
    }
    return mappingSettings;
  }

  @Override
  public void uploadHelpers() throws ExecutionException {
    LOG.info("Uploading helpers");
    // Uses rsync when available. Otherwise the inherited uploadHelpers copies every local helpers
    // root to the remote helpers folder under the localized title.
    if (RSyncUtil.canUseRSync()) {
      uploadHelpersWithRSync();
    } else {
      uploadHelpers(true, getHelpersPaths(), getRemoteHelpersPath(getRemoteSdkCredentials()), RBundle.message("upload.helpers"));
    }
    LOG.info("Helpers uploaded");
  }

  private void uploadHelpersWithRSync() throws ExecutionException {
    // The task body cannot throw a checked exception outward, so a failure is stored in this Ref
    // and rethrown after the task is run.
    final Ref<ExecutionException> error = new Ref<>();
    final Task process = createTask(getProject(), RBundle.message("upload.helpers"), true, indicator -> {
      final RemoteSdkCredentials credentials = getRemoteSdkCredentials();
      try {
        // Each local helpers folder is synced into the same remote folder in turn, and the first
        // failure ends the loop.
        for (String localHelperPath : getHelpersPaths()) {
          RSyncUtil.uploadWithRSync(localHelperPath, getRemoteHelpersPath(credentials), credentials, indicator);
        }
      } catch (ExecutionException e) {
        error.set(e);
      }
    });
    // With no indicator on this thread, the task is started through ProgressManager inside
    // invokeAndWaitIfNeeded. Otherwise it runs inline under the existing indicator.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      UIUtil.invokeAndWaitIfNeeded((Runnable)() -> ProgressManager.getInstance().run(process));
    }
    else {
      process.run(ProgressManager.getInstance().getProgressIndicator());
    }
    if (!error.isNull()) {
      throw error.get();
    }
  }

  @Override
  public void updateLocalGemsCopy(@NotNull final List<? extends PathMappingSettings.PathMapping> pathMappings) {
    LOG.info("Updating gems' local copy");
    final String title = RBundle.message("downloading.gems.title");
    final Progressive progressive = indicator -> {
      LOG.assertTrue(!ApplicationManager.getApplication().isDispatchThread(), "actual file transfer must not be called on EDT");
      final CredentialsDeployable deployable = new CredentialsDeployable(getRemoteSdkCredentials());

      // This id is the key under which createCopyGemContext stores the path mappings in the
      // publish config.
      deployable.setId("Download Dir" + deployable.toString());
      try {
        final RemoteSdkExecutionContext context = createCopyGemContext(indicator, deployable, title, pathMappings);
        try {
          if (RSyncUtil.canUseRSync()) {
            copyLocationsWithRSync(context, convertMappingsToLocation(pathMappings), getRemoteSdkCredentials());
          } else {
            copyLocations(context, convertMappingsToLocation(pathMappings));
          }
        } catch (ProcessCanceledException e) {
          UIUtil.invokeLaterIfNeeded(() -> {
            LOG.warn("Gems copying has been canceled");
            Messages.showMessageDialog(RBundle.message("downloading.gems.canceled"), RBundle.message("downloading.gems.failed.copy"), null);
          });
        } catch (Exception e) {
          UIUtil.invokeLaterIfNeeded(() -> {
            LOG.error("Can't copy gems", e);
            Messages.showErrorDialog(e.getMessage(), RBundle.message("downloading.gems.failed.copy"));
          });
        }
        LOG.info("Gems copied.");
      } catch (FileSystemException e) {
        LOG.warn(e);
        UIUtil.invokeLaterIfNeeded(() -> Messages.showErrorDialog(e.getMessage(), RBundle.message("downloading.gems.failed.copy")));
        if (PublishUtils.isAuthFail(e)) {
          deployable.clearPasswordIfNotStored();
        }
      }
    };

    final Task task = createTask(getProject(), title, true, progressive);
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      UIUtil.invokeAndWaitIfNeeded((Runnable)() -> ProgressManager.getInstance().run(task));
    }
    else {
      task.run(ProgressManager.getInstance().getProgressIndicator());
    }
  }

  @NotNull
  private static List<String> convertMappingsToLocation(@NotNull final List<? extends PathMappingSettings.PathMapping> pathMappings) {
    final List<String> locations = Lists.newArrayList();
    for (PathMappingSettings.PathMapping mapping : pathMappings) {
      locations.add(new File(mapping.getLocalRoot()).getAbsolutePath());
    }
    return locations;
  }

  private RemoteSdkExecutionContext createCopyGemContext(@NotNull final ProgressIndicator indicator,
                                                         @NotNull final Deployable deployable,
                                                         @NotNull final String title,
                                                         @NotNull final List<? extends PathMappingSettings.PathMapping> pathMappings) throws FileSystemException {

    final RemoteConnection connection;
    // rsync works straight from the credentials, so no deployment connection is opened and the
    // context gets a null connection.
    if (RSyncUtil.canUseRSync()) {
      connection = null;
    } else {
      connection = openConnection(title, deployable, indicator);
    }

    final RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, connection, deployable);

    // The copy continues past errors, creates empty folders, asks before overwriting, and deletes
    // local items missing on the remote side, so the local copy mirrors the remote folder.
    context.setServerSideModification(false);
    context.setPromptForOverwrite(true);

    final PublishConfig publishConfig = context.getConfig();

    publishConfig.setStopOnFirstError(false);
    publishConfig.setCreateEmptyDirectories(true);
    publishConfig.setOverwriteAll(false);
    publishConfig.setPromptOnLocalOverwrite(false);
    publishConfig.setDeleteMissingItems(true);
    publishConfig.setPathMappings(deployable.getId(), Lists.transform(pathMappings, PATH_MAPPING_TO_DEPLOYMENT_MAPPING));
    // drop .git from the exclude mask so it is copied too
    publishConfig.setExcludeMask(publishConfig.getExcludeMask().replace(".git;", "").replace(";.git", ""));
    return context;
  }

  private static void copyLocationsWithRSync(@NotNull RemoteSdkExecutionContext context, @NotNull List<String> locations, RemoteSdkCredentials credentials)
    throws ExecutionException {
    for (String location : locations) {
      // Each local location is resolved to its nearest deployment mapping, whose deploy path is
      // the remote folder pulled into it. The code assumes a mapping is always found.
      final Pair<DeploymentPathMapping, Boolean> mapping = context.getConfig()
        .getNearestMappingForLocal(location, false, true, false, context.getServer());
      RSyncUtil.downloadWithRSync(location, mapping.getFirst().getDeployPath(), credentials, context.getProgressIndicator());
    }
  }

  /**
   * Being static synchronized, at most one non-rsync gem copy runs at a time across all instances.
   */
  private static synchronized void copyLocations(@NotNull final RemoteSdkExecutionContext context, @NotNull final List<String> locations)
    throws FileSystemException {
    final TransferTask.ListBased.ResultWithErrors resultWithErrors = scanFiles(context, locations);
    // Cancellation is checked before each operation and surfaces as ProcessCanceledException,
    // which updateLocalGemsCopy reports separately.
    for (TransferOperation operation : Lists.newArrayList(resultWithErrors.operations)) {
      context.getProgressIndicator().checkCanceled();
      context.getProgressIndicator().setText(operation.getProgressText(context));
      try {
        operation.execute(context);
      }
      catch (FileSystemException e) {
        // A permission-denied failure on one file is logged and skipped. Any other file-system
        // failure aborts the remaining operations.
        if (isPermissionDenied(e)) {
          LOG.warn("Permission denied", e);
        }
        else {
          throw e;
        }
      }
    }
  }

  /**
   * The SFTP error is looked for two causes deep, under a wrapping FileSystemException.
   */
  private static boolean isPermissionDenied(@NotNull final FileSystemException e) {
    // 3 is the SFTP "permission denied" status code
    return e.getCause() instanceof FileSystemException &&
           e.getCause().getCause() instanceof SftpException &&
           ((SftpException)e.getCause().getCause()).id == 3;
  }

  @NotNull
  private static TransferTask.ListBased.ResultWithErrors scanFiles(@NotNull ExecutionContext context, @NotNull Collection<String> roots)
    throws FileSystemException {
    final List<TransferOperation> result = Lists.newArrayList();
    final DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
    // Every root appends its incoming operations to one shared list and merges its errors and
    // exclusions into one collection. copyLocations uses only the operations.
    for (String root : roots) {
      final DeploymentPathUtils.ErrorsAndExclusions e =
        DeploymentPathUtils.processIncoming(DeploymentPathUtils.getLocalFile(root), context, result);
      errors.addAll(e);
    }
    final TransferTask.ListBased.ResultWithErrors errors1 = new TransferTask.ListBased.ResultWithErrors(result, errors);
    return errors1;
  }
}
