/*
 * Defines the extension point through which remote Node.js interpreter support plugs in, plus
 * static helpers that look up the registered implementation. getInstance returns the first
 * registered extension, or null when none exists, and logs a warning when several are registered.
 * getInstanceOrPrompt does the same lookup but also schedules an error dialog that points the user
 * to the Plugins settings. The abstract methods cover creating, editing, listing and deleting
 * remote interpreters, which are identified by string ids. They also resolve credentials and
 * versions, run processes, set up path mappings, transfer files and let the user choose remote
 * files.
 */
package com.intellij.javascript.nodejs;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Pair;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeJSRemoteInterpreterManager {
  /**
   * Implementations are registered under this extension point name; getInstance reads them from
   * here.
   */
  public static final ExtensionPointName<NodeJSRemoteInterpreterManager> EP_NAME =
    ExtensionPointName.create("JavaScript.remoteInterpreterManager");
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager");

  @Nullable
  public static NodeJSRemoteInterpreterManager getInstance() {
    NodeJSRemoteInterpreterManager[] extensions = EP_NAME.getExtensions();
    if (extensions.length == 0) {
      return null;
    }
    if (extensions.length > 1) {
      LOG.warn("Too many Node.js remote interpreter managers registered (" + Arrays.asList(extensions) + ")");
    }
    return extensions[0];
  }

  @Nullable
  public static NodeJSRemoteInterpreterManager getInstanceOrPrompt(@NotNull final String title) {
    final NodeJSRemoteInterpreterManager instance = getInstance();
    if (instance == null) {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          Messages.showErrorDialog(noRemoteNodeInterpreterPluginMessage(), title);
        }
      }, ModalityState.any());
      return null;
    }
    return instance;
  }

  @NotNull
  public static String noRemoteNodeInterpreterPluginMessage() {
    String pathToPluginsPage = ShowSettingsUtil.getSettingsMenuName() + " | Plugins";
    String s = JSBundle.message("node.js.remote.interpreters.plugin.missing", pathToPluginsPage);
    assert s != null;
    return s;
  }

  public abstract RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer
    (Function<RemoteCredentials, NodeJSRemoteSdkCredentials> credentialsFactory,
     RemoteConnectionCredentialsWrapper connectionWrapper);

  /**
   * Returns the new interpreter id, or null on cancel; NodeInterpretersView selects the returned
   * id after reloading.
   */
  @Nullable
  public abstract String createRemoteInterpreter(Project project);

  public abstract List<String> getRemoteInterpreters();

  /**
   * NodeInterpretersView appends these pairs to the local ones and sorts them together by version.
   */
  public abstract List<Pair<String, SemVer>> getRemoteInterpretersWithVersions();

  /**
   * Looks up a version by interpreter id without a fresh query; the contract forbids null.
   */
  @NotNull
  public abstract SemVer getNodeVersionCached(@NotNull String id);

  public abstract SemVer getNodeVersion(@Nullable Project project, NodeJSRemoteSdkCredentials credentials) throws RemoteSdkException, InterruptedException;

  @NotNull
  public abstract NodeJSRemoteSdkCredentials getCredentialsById(@NotNull String id) throws RemoteSdkException, InterruptedException;

  @NotNull
  public abstract RemoteSdkAdditionalData getRemoteSdkAdditionalData(Project project, @NotNull String systemIndependentFilesPath) throws ExecutionException;

  @NotNull
  public abstract OSProcessHandler createProcessHandler(@NotNull final Project project, @NotNull final GeneralCommandLine commandLine,
                                                        @NotNull final String interpreterId, int timeout, int retries)
    throws InterruptedException, RemoteSdkException;

  @NotNull
  public abstract PathMappingSettings setupMappings(@NotNull final Project project, @NotNull final RemoteSdkAdditionalData remoteSdkData)
    throws ExecutionException;

  @NotNull
  public abstract NodeProfilingRuntimeSettings createProfilingRuntimeSettings(@NotNull final Project project,
                                                                              @NotNull final String interpreterPath,
                                                                              @NotNull final File profilerRunnerScript,
                                                                              @NotNull final String profilingScriptPath,
                                                                              @NotNull final RemoteSdkAdditionalData additionalData)
    throws ExecutionException;

  @NotNull
  public abstract NodeRemoteTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData additionalData) throws ExecutionException;

  /**
   * Two overloads pick a remote file, one keyed by interpreter path and one by SDK additional
   * data.
   */
  public abstract String chooseRemoteFile(Project project, @NotNull String interpreterPath, boolean allowMultipleSelection) throws InterruptedException, ExecutionException;

  public abstract String chooseRemoteFile(Project project, @NotNull RemoteSdkAdditionalData remoteSdkData, boolean allowMultipleSelection) throws
                                                                                                                             ExecutionException,
                                                                                                                             InterruptedException;

  /**
   * NodeInterpretersView calls this only for rows that NodeLocalVersionsManager.isRemote reports
   * as remote.
   */
  public abstract void deleteRemoteInterpreter(String remoteId);

  /**
   * Returns the id to select after editing; NodeInterpretersView treats null as cancel and skips
   * the reload.
   */
  public abstract String editRemoteInterpreter(Project project, String remoteId);

  /**
   * Returns a browse field paired with a consumer; the listener receives string updates from the
   * field.
   */
  public abstract Pair<TextFieldWithBrowseButton, Consumer<String>> createRemoteMappingsField(@NotNull Project project, @NotNull Disposable disposable, @NotNull Consumer<String> listener);
}
