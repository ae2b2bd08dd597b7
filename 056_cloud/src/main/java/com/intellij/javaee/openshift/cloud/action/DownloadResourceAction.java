/*
 * Saves the descriptor text of the selected deployment's application to a JSON file that the user
 * picks. It then records the file's path and opens the file in an editor. ResourceActionBase
 * resolves the OS3 runtime from the tree node, and this class handles the save dialog and the
 * write.
 */
package com.intellij.javaee.openshift.cloud.action;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.openshift.cloud.DownloadedResourceManager;
import com.intellij.javaee.openshift.cloud.OS3ApplicationRuntime;
import com.intellij.javaee.openshift.cloud.OSBundle;
import com.intellij.javaee.openshift.cloud.view.OS3TreeStructure.OS3DeploymentNode;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;

import org.jetbrains.annotations.NotNull;

public class DownloadResourceAction extends ResourceActionBase {
  private static final Logger LOG = Logger.getInstance(DownloadResourceAction.class);
  /**
   * Used both as the dialog's file filter and in the default file name, so an application named
   * "web" is offered as "web.json".
   */
  public static final String JSON_EXTENSION = "json";

  public DownloadResourceAction() {
    super(OSBundle.getText("OS3.action.downloadResource.title"),
          OSBundle.getText("OS3.action.downloadResource.description"),
          AllIcons.Actions.MoveDown);
  }

  @Override
  protected Class<OS3DeploymentNode> getTargetNodeClass() {
    return OS3DeploymentNode.class;
  }

  @Override
  protected void doActionPerformed(ServersToolWindowContent content, OS3ApplicationRuntime<?> applicationRuntime) {
    Project project = content.getProject();

    FileSaverDescriptor saverDescriptor = new FileSaverDescriptor("Save Resource Descriptor", "Select path to save resource descriptor", JSON_EXTENSION);
    FileSaverDialog saveDialog = FileChooserFactory.getInstance().createSaveFileDialog(saverDescriptor, project);
    // A null result means the dialog was cancelled.
    VirtualFileWrapper fileWrapper = saveDialog.save(null, applicationRuntime.getApplication().getName() + "." + JSON_EXTENSION);
    if (fileWrapper == null) {
      return;
    }

    String descriptor = applicationRuntime.getApplication().getDescriptor();
    // Passing true lets the wrapper create the file when it does not exist yet; a null result ends
    // the action without writing.
    VirtualFile file = fileWrapper.getVirtualFile(true);
    if (file == null) {
      return;
    }

    // Writes to the virtual file system must run inside a write action; executeSilently plus
    // logException logs any failure instead of throwing it. The path is recorded and the editor
    // opened only after the text is saved.
    new WriteAction() {
      @Override
      protected void run(@NotNull Result result) throws Throwable {
        VfsUtil.saveText(file, descriptor);
        DownloadedResourceManager.getInstance(project).addPath(file.getPath());
        FileEditorManager.getInstance(project).openFile(file, true);
      }
    }.executeSilently().logException(LOG);
  }
}
