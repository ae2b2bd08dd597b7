// Stand-in for the host: a background transfer run by the deployment engine (no engine here: it does not transfer).
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

public abstract class TransferTask extends Task.Backgroundable {
  protected TransferTask(Project project, ConnectionOwner connectionOwner, boolean background, PublishConfig publishConfig,
                         Deployable deployable, String title, boolean showProgress, boolean multiple, boolean notify,
                         ProjectDeploymentRevisionTracker revisionTracker) {
    super(project, title, true);
  }

  @Override
  public void run(@NotNull ProgressIndicator indicator) {
    doRun(indicator);
  }

  /** Runs the operations; false when the transfer failed or was cancelled (no engine here: nothing is done). */
  protected boolean doRun(@NotNull ProgressIndicator indicator) {
    return true;
  }

  protected boolean isMultipleOperations() {
    return false;
  }

  protected boolean prepareOperations(ExecutionContext context) throws FileSystemException {
    return true;
  }

  protected abstract TransferOperation getNextOperation();

  protected int getDoneStepsNumber() {
    return 0;
  }

  protected int getTotalStepsNumber() {
    return 0;
  }

  protected void assertAllExecuted(int totalProcessed, int failed) {
  }

  protected void showBalloon(MessageType type, String text, boolean isSummary) {
  }

  protected void print(String text, ConsoleViewContentType contentType) {
  }

  /** A transfer of operations listed up front. */
  public abstract static class ListBased extends TransferTask {
    protected ListBased(Project project, ConnectionOwner connectionOwner, boolean background, PublishConfig publishConfig,
                        Deployable deployable, String title, boolean showProgress, boolean multiple, boolean notify,
                        ProjectDeploymentRevisionTracker revisionTracker) {
      super(project, connectionOwner, background, publishConfig, deployable, title, showProgress, multiple, notify, revisionTracker);
    }

    protected abstract ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    @Override
    protected TransferOperation getNextOperation() {
      return null;
    }

    /** The listed operations and the problems met while listing. */
    public static class ResultWithErrors {
      public final java.util.List<TransferOperation> operations;
      public final DeploymentPathUtils.ErrorsAndExclusions errors;

      public ResultWithErrors(java.util.List<TransferOperation> operations, DeploymentPathUtils.ErrorsAndExclusions errors) {
        this.operations = operations;
        this.errors = errors;
      }
    }
  }
}
