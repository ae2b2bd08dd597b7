/*
 * Gives LoadFilesAction the upload wording for its shared UI and the upload step. execute turns
 * the selection into a list of local files, then queues a TransferTask.ListBased whose operation
 * list is built by scanning those files. With changes, only their after-revision files count, so a
 * change without an after revision, such as a deletion, or without a local virtual file adds
 * nothing. Otherwise the selected roots are used.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Uploads the selected files (or the files of the selected VCS changes) to a deployment server.
 */
public class UploadFilesAction extends LoadFilesAction {
  @Override
  protected @Nls @NotNull String getLoadHereMessage() {
    return WDBundle.message("action.title.upload.here");
  }

  @Override
  protected @Nls @NotNull String getLoadToServerMessage(Deployable server) {
    return WDBundle.message("action.title.upload.to", server.getName());
  }

  @Override
  protected @Nls @NotNull String getServerChooserTitle() {
    return WDBundle.message("upload.to.server.chooser.title");
  }

  @Override
  protected void execute(@NotNull Project project, PublishConfig config, @NotNull Deployable server, Change[] changes, ChangeList[] changeLists,
                         FileObject[] remoteFiles, @Nullable RemoteConnection connection, Collection<VirtualFile> roots) {
    List<VirtualFile> files = new ArrayList<>();
    // Changes take precedence: when changes is non-null, roots is ignored even if no change yields
    // a file.
    if (changes != null) {
      for (Change change : changes) {
        if (change.getAfterRevision() != null && change.getAfterRevision().getFile().getVirtualFile() != null) {
          files.add(change.getAfterRevision().getFile().getVirtualFile());
        }
      }
    }
    else if (roots != null) {
      files.addAll(roots);
    }
    // Returning here means no connection owner or task is created for an empty selection.
    if (files.isEmpty()) return;
    // The task title is the same "upload to" message as the action text, with the server's name.
    String title = getLoadToServerMessage(server);
    new TransferTask.ListBased(project, ConnectionOwnerFactory.createConnectionOwner(project), true, config, server, title,
                               true, true, true, ProjectDeploymentRevisionTracker.getInstance(project)) {
      @Override
      protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        // files is captured from the enclosing call, so the scan works on exactly the list built
        // above, whatever context the task supplies.
        return PublishActionUtil.scanFiles(context, files);
      }
    }.queue();
  }
}
