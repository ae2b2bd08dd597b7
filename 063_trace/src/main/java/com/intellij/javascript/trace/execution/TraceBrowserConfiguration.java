/*
 * Run configuration for browser tracing, which starts a local Node.js process running the spy.js
 * server as a proxy on a chosen port. Settings work in one of two modes: a config-file path, or a
 * URL that can also be opened in a browser. getState validates through checkConfiguration before a
 * run. configurationStarted and configurationStopped bracket the run, starting and stopping the
 * system proxy on the same port. Settings are persisted to XML and follow renames or moves of the
 * config file through a refactoring listener.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.CompatibilityAwareRunProfile;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction;
import com.intellij.ide.browsers.BrowserStarter;
import com.intellij.ide.browsers.StartBrowserSettings;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.systemProxy.ProxyConfigurator;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.UndoRefactoringElementAdapter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class TraceBrowserConfiguration extends TraceRunConfiguration
  implements RunConfigurationWithSuppressedDefaultRunAction, RefactoringListenerProvider, CompatibilityAwareRunProfile {
  /**
   * Port used by the initial settings below, so a new configuration listens on 3546 unless
   * changed.
   */
  public static final int DEFAULT_TRACE_SERVER_PORT = 3546;

  /**
   * Initial settings have no config file, system proxy on, an empty path, the project's Node
   * interpreter, no browser launch, no browser id and no trace limits.
   */
  private TraceBrowserRunConfigurationSettings mySettings =
    new TraceBrowserRunConfigurationSettings(DEFAULT_TRACE_SERVER_PORT, false, true, "",
                                             NodeJsInterpreterRef.createProjectRef(), false, null, null);
  /**
   * Lazily resolved copy of the config path; every settings replacement nulls it so it cannot
   * point at an old file.
   */
  private VirtualFile myConfigFile;

  public TraceBrowserConfiguration(Project project,
                                   @NotNull ConfigurationFactory factory,
                                   String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  public JSONObject getConfigJson() {
    final boolean hasConfigurationFile = mySettings.hasConfig();
    String config = hasConfigurationFile ? mySettings.getConfigPath() : mySettings.getUrl();
    HashMap<String, Object> values = new HashMap<>();
    // Only a URL has its backslashes turned into forward slashes, e.g. "C:\site\index.html"
    // becomes "C:/site/index.html"; a config path is passed through unchanged.
    if (!hasConfigurationFile) {
      config = config.replace("\\", "/");
    }

    // The mode decides the JSON key, so the result holds exactly one of "path" or "url".
    values.put(hasConfigurationFile ? "path" : "url", config);
    // Trace limits are optional; when present they add their own entries to the same map.
    if (mySettings.getTraceLimits() != null) {
      mySettings.getTraceLimits().addToConfigJson(values);
    }
    return new JSONObject(values);
  }

  @NotNull
  @Override
  public GeneralCommandLine createCommandLine() throws ExecutionException {
    NodeJsLocalInterpreter interpreter = mySettings.getNodeInterpreterRef().resolveAsLocal(getProject());
    int serverPort = mySettings.getProxyPort();
    // DEBUG_SPY_JS selects a debug port for the server process; if it is unset or not a number the
    // value is -1.
    int debugPort = StringUtil.parseInt(System.getenv("DEBUG_SPY_JS"), -1);
    final GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(interpreter.getInterpreterSystemDependentPath());
    NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, Collections.emptyList(), debugPort, true, interpreter, false);
    // The second argument is true when no positive debug port was given, i.e. when the process is
    // not being debugged.
    commandLine.addParameter(Utils.getServerScriptPath("spy.js", debugPort <= 0));
    // With the default settings this yields "--port=3546".
    commandLine.addParameter("--port=" + serverPort);
    return commandLine;
  }

  @Nullable
  @Override
  public VirtualFile getConfigFile() {
     // Resolved only in config-file mode and only while not cached; if the lookup fails the field
     // stays null and the lookup is retried on the next call.
     if (mySettings.hasConfig() && myConfigFile == null) {
       myConfigFile = VfsUtil.findFileByIoFile(new File(mySettings.getConfigPath()), false);
     }
    return myConfigFile;
  }

  @Override
  public void configurationStarted(@NotNull ProcessHandler processHandler) {
    UsageTrigger.trigger("spy.js.browser.rc.start");
    if (mySettings.isSystemProxyUsed()) {
      // Started with the same port that configurationStopped passes to requestStop, so the two
      // calls stay paired.
      ProxyConfigurator.getInstance().requestStart(mySettings.getProxyPort());
    }

    // A browser is opened only in URL mode, with a non-empty URL and the open-browser flag set.
    if (mySettings.needToOpenBrowser() && !mySettings.hasConfig() && !StringUtil.isEmpty(mySettings.getUrl())) {
      String browserId = mySettings.getBrowserId();
      StartBrowserSettings settings = new StartBrowserSettings();
      settings.setSelected(true);
      settings.setUrl(mySettings.getUrl());
      // An empty browser id falls back to the first active browser instead of a lookup by id.
      settings.setBrowser(StringUtil.isEmpty(browserId) ? WebBrowserManager.getInstance().getFirstActiveBrowser() : WebBrowserManager.getInstance().findBrowserById(browserId));
      // Tracing runs through the proxy, so the browser is started without a JavaScript debugger
      // attached.
      settings.setStartJavaScriptDebugger(false);
      new BrowserStarter(this, settings, processHandler).start();
    }
  }

  @Override
  public void configurationStopped() {
    if (mySettings.isSystemProxyUsed()) {
      ProxyConfigurator.getInstance().requestStop(mySettings.getProxyPort());
    }
  }

  @Override
  public int getProxyPort() {
    return mySettings.getProxyPort();
  }

  @NotNull
  public TraceBrowserRunConfigurationSettings getTraceSettings() {
    return mySettings;
  }

  public void setTraceSettings(@NotNull TraceBrowserRunConfigurationSettings settings) {
    mySettings = settings;
    // Clearing the cache makes the next getConfigFile call resolve the path from the new settings.
    myConfigFile = null;
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new TraceBrowserRunConfigurationEditor(getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    NodeJsInterpreter interpreter = mySettings.getNodeInterpreterRef().resolve(getProject());

    NodeJsLocalInterpreter.checkForRunConfiguration(interpreter);

    if (mySettings.hasConfig()) {
      String configPath = mySettings.getConfigPath();
      // A whitespace-only path gets its own message before the file-existence check runs.
      if (configPath.trim().isEmpty()) {
        throw new RuntimeConfigurationError(TraceBundle.message("configuration.validation.emptyConfigPath"));
      }
      File config = new File(configPath);
      if (!config.isFile() || !config.exists()) {
        throw new RuntimeConfigurationError(TraceBundle.message("configuration.validation.incorrectConfigPath"));
      }
    }

  }

  @Override
  public RunProfileState getState(@NotNull Executor executor,
                                  @NotNull ExecutionEnvironment env) throws ExecutionException {
    try {
      // Errors abort the run with their message as an ExecutionException; other
      // RuntimeConfigurationException cases are ignored, and the run proceeds.
      checkConfiguration();
    }
    catch (RuntimeConfigurationError error) {
      throw new ExecutionException(error.getMessage());
    }
    catch (RuntimeConfigurationException ignored) {};
    return new TraceProfileState(getProject(), env);
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    // Goes through setTraceSettings so the cached config file is reset along with the settings.
    setTraceSettings(TraceBrowserSettingsSerializationUtil.readFromXml(element));
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    TraceBrowserSettingsSerializationUtil.writeToXml(element, getTraceSettings());
  }

  @Nullable
  public RefactoringElementListener getRefactoringElementListener(PsiElement element) {
    // Only config-file mode tracks refactorings; URL mode never returns a listener.
    if (!mySettings.hasConfig()) return null;
    VirtualFile file = PsiUtilBase.asVirtualFile(element);
    if (file == null) return null;
    String path = file.getPath();
    // VirtualFile paths use forward slashes, so the stored path is converted before comparing,
    // e.g. "C:\p\trace.conf" matches "C:/p/trace.conf".
    String configPath = FileUtil.toSystemIndependentName(mySettings.getConfigPath());
    if (configPath.equals(path)) {
      return new UndoRefactoringElementAdapter() {
        @Override
        protected void refactored(@NotNull PsiElement element, @Nullable String oldQualifiedName) {
          VirtualFile newFile = PsiUtilBase.asVirtualFile(element);
          if (newFile != null) {
            // The new path is stored in system-dependent form, matching the form the settings
            // keep.
            String newPath = FileUtil.toSystemDependentName(newFile.getPath());
            // The settings are rebuilt with only the path replaced and config mode forced on;
            // every other setting is copied from the current settings.
            setTraceSettings(new TraceBrowserRunConfigurationSettings(
              mySettings.getProxyPort(),
              true,
              mySettings.isSystemProxyUsed(),
              newPath,
              mySettings.getNodeInterpreterRef(),
              mySettings.needToOpenBrowser(),
              mySettings.getBrowserId(),
              mySettings.getTraceLimits()));
          }
        }
      };
    }
    return null;
  }

  @Override
  public boolean mustBeStoppedToRun(@NotNull RunConfiguration configuration) {
    // When the system proxy is in use, any running JavaScript debug configuration must stop before
    // this one runs; other configurations are not affected.
    return configuration instanceof JavaScriptDebugConfiguration && mySettings.isSystemProxyUsed();
  }
}
