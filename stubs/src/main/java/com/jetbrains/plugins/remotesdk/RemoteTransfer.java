// Stand-in for the host: moves helper scripts and libraries between this machine and a remote SDK's machine.
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Progressive;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkCredentials;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class RemoteTransfer {
  private final Project myProject;
  private final HelpersTransferConfig myHelpersConfig;
  private final RemoteSdkCredentials myCredentials;

  protected RemoteTransfer(@Nullable Project project, @Nullable HelpersTransferConfig helpersConfig, @NotNull RemoteSdkCredentials credentials) {
    myProject = project;
    myHelpersConfig = helpersConfig;
    myCredentials = credentials;
  }

  /** A transfer without connection credentials (a container engine's). */
  protected RemoteTransfer(@Nullable Project project, @Nullable RemoteSdkCredentials credentials, @NotNull HelpersTransferConfig helpersConfig) {
    this(project, helpersConfig, credentials);
  }

  /** Where helpers go and whether their version was checked. */
  public interface HelpersTransferConfig {
    @NotNull String getHelpersPath();

    void createFileTransferConfig(@NotNull CredentialsDeployable deployable);

    boolean isHelpersVersionChecked();

    void setHelpersVersionChecked(boolean checked);
  }

  /** A transfer's context over one connection. */
  public static class RemoteSdkExecutionContext implements ExecutionContext {
    private final Project myProject;
    private final ProgressIndicator myIndicator;
    private final PublishConfig myConfig = new PublishConfig();

    public RemoteSdkExecutionContext(@Nullable Project project, @NotNull ProgressIndicator indicator) {
      myProject = project;
      myIndicator = indicator;
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    public WebServerConfig getServer() {
      return null;
    }

    @Override
    public PublishConfig getConfig() {
      return myConfig;
    }

    public @NotNull ProgressIndicator getProgressIndicator() {
      return myIndicator;
    }

    public void setServerSideModification(boolean serverSideModification) {
    }

    public void setPromptForOverwrite(boolean promptForOverwrite) {
    }
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @NotNull RemoteSdkCredentials getRemoteSdkCredentials() {
    return myCredentials;
  }

  protected void uploadHelpers(boolean checkVersion, @NotNull Collection<String> localPaths, String remotePath, String title) throws ExecutionException {
  }

  protected @NotNull Task createTask(@Nullable Project project, @NotNull String title, boolean canBeCancelled, @NotNull Progressive progressive) {
    return new Task.Backgroundable(project, title, canBeCancelled) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        progressive.run(indicator);
      }
    };
  }

  /**
   * No connection is opened in this stub, so every caller gets null, whereas the host connects to
   * the deployable's server.
   */
  protected @Nullable RemoteConnection openConnection(@NotNull String title, @NotNull Deployable deployable, @NotNull ProgressIndicator indicator)
    throws FileSystemException {
    return null;
  }

  protected @NotNull RemoteSdkExecutionContext getRemoteSdkExecutionContext(@NotNull ProgressIndicator indicator, @Nullable RemoteConnection connection,
                                                                           @NotNull Deployable deployable) {
    return new RemoteSdkExecutionContext(myProject, indicator);
  }
}
