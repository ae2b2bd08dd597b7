/*
 * Runs a Node.js application under the spyNode.js tracing script and supplies that script's
 * tracing config as JSON. All user settings live in one settings object that is replaced as a
 * whole through setTraceSettings. That call also clears the cached config file, so getConfigFile
 * resolves it again on the next call. getState validates the settings first, and a refactoring
 * listener rewrites the stored config path when that file is moved or renamed.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RefactoringListenerProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.trace.TraceBundle;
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
import com.intellij.util.containers.HashMap;

import java.io.File;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class TraceNodeConfiguration extends TraceRunConfiguration implements RunConfigurationWithSuppressedDefaultRunAction,
        RefactoringListenerProvider {
    /**
     * Used as the initial proxy port of every new configuration built by the constructor.
     */
    public static final int DEFAULT_TRACE_SERVER_PORT = 3547;

    private TraceNodeRunConfigurationSettings mySettings;
    private VirtualFile myConfigFile;

    public TraceNodeConfiguration(Project project, @NotNull ConfigurationFactory configurationFactory, String name) {
        super(project, configurationFactory, name);
        // Defaults in constructor order: port 3547, empty config path, no trace limits, project
        // interpreter, empty node params, project base path (or "" if null) as working dir, empty
        // app path and app params, empty env map, and inherit the parent environment.
        mySettings = new TraceNodeRunConfigurationSettings(DEFAULT_TRACE_SERVER_PORT, "", null,
                NodeJsInterpreterRef.createProjectRef(), "", StringUtil.notNullize(project.getBasePath()), "",
                "", new HashMap<String,String>(), true);
    }

    @Override
    @NotNull
    public JSONObject getConfigJson() {
        // A mutable map lets the trace limits add their own keys; with null limits the JSON holds
        // only "path", which may be an empty string.
        java.util.HashMap<String, Object> hashMap = new java.util.HashMap<String, Object>();
        hashMap.put("path", mySettings.getConfigPath());
        if (mySettings.getTraceLimits() != null) {
            mySettings.getTraceLimits().addToConfigJson(hashMap);
        }

        return new JSONObject(hashMap);
    }

    @Override
    @NotNull
    public GeneralCommandLine createCommandLine() throws ExecutionException {
        NodeJsLocalInterpreter localInterpreter = mySettings.getNodeInterpreterRef().resolveAsLocal(getProject());
        GeneralCommandLine commandLine = new GeneralCommandLine();
        // A non-empty DEBUG_SPY_JS variable in the IDE's own environment makes useSources true,
        // which passes false as the second argument to getServerScriptPath; the variable's value
        // itself is not used.
        String debugPort = System.getenv("DEBUG_SPY_JS");
        boolean useSources = !StringUtil.isEmpty(debugPort);

        commandLine.withEnvironment(mySettings.getEnv());
        // CONSOLE merges the IDE's environment with the configured env; NONE starts the process
        // with only the configured variables.
        commandLine.withParentEnvironmentType(mySettings.isPassParentEnv() ? GeneralCommandLine.ParentEnvironmentType.CONSOLE :
                GeneralCommandLine.ParentEnvironmentType.NONE);

        commandLine.withWorkDirectory(mySettings.getWorkingDir());
        commandLine.setExePath(localInterpreter.getInterpreterSystemDependentPath());
        // Node options go before the script path so node reads them as its own flags; app options
        // come after the spy flags and reach the traced app. With port 3547, node params
        // "--harmony" and app params "a b", the order is: exe, --harmony, spyNode.js path,
        // --spyJsServerPort=3547, --spyJsTracedApp=<absolute app path>, --spyJsChildProc=false, a,
        // b.
        String nodeOptions = mySettings.getNodeParams().trim();
        if (StringUtil.isNotEmpty(nodeOptions)) {
            commandLine.addParameters(ParametersList.parse(nodeOptions));
        }
        commandLine.addParameter(Utils.getServerScriptPath("spyNode.js", !useSources));
        commandLine.addParameter("--spyJsServerPort=" + getProxyPort());
        commandLine.addParameter("--spyJsTracedApp=" + mySettings.getAppFile().getAbsolutePath());
        commandLine.addParameter("--spyJsChildProc=false");
        String appOptions = mySettings.getAppParams().trim();

        if (StringUtil.isNotEmpty(appOptions)) {
            commandLine.addParameters(ParametersList.parse(appOptions));
        }

        return commandLine;
    }

    @Override
    public void configurationStarted(@NotNull ProcessHandler processHandler) {
        // Records a usage statistic, then hands over to the base class.
        UsageTrigger.trigger("spy.js.node.rc.start");
        super.configurationStarted(processHandler);
    }

    @Nullable
    @Override
    public VirtualFile getConfigFile() {
        // The lookup result is cached until setTraceSettings resets it; if no file is found the
        // field stays null and the lookup runs again on the next call.
        if (!StringUtil.isEmpty(mySettings.getConfigPath()) && myConfigFile == null) {
            myConfigFile = VfsUtil.findFileByIoFile(new File(mySettings.getConfigPath()), false);
        }
        return myConfigFile;
    }


    @Override
    public int getProxyPort() {
        return mySettings.getProxyPort();
    }

    @NotNull
    public TraceNodeRunConfigurationSettings getTraceSettings() {
        return mySettings;
    }

    public void setTraceSettings(@NotNull TraceNodeRunConfigurationSettings settings) {
        mySettings = settings;
        // The new settings may name a different config path, so the cached file must not survive.
        myConfigFile = null;
    }


    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new TraceNodeRunConfigurationEditor(getProject());
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        // Checks run in this order: interpreter, working dir, app path, then config path; the
        // first failing check's error is the one thrown.
        NodeJsInterpreter interpreter = mySettings.getNodeInterpreterRef().resolve(getProject());
        NodeJsLocalInterpreter.checkForRunConfiguration(interpreter);
        String workingDirPath = mySettings.getWorkingDir();
        if (StringUtil.isEmptyOrSpaces(workingDirPath)) {
            throw new RuntimeConfigurationError(TraceBundle.message("configuration.validation.incorrectWorkingDirPath"));
        }
        String appPath = mySettings.getAppPath();
        if (StringUtil.isEmptyOrSpaces(appPath)) {
            throw new RuntimeConfigurationError(TraceBundle.message("configuration.validation.emptyAppPath"));
        }

        File app = mySettings.getAppFile();
        // The app must be an existing regular file given by an absolute path; a relative "app.js"
        // is rejected even if it exists under the working dir.
        if (!app.isFile() || !app.isAbsolute() || !app.exists()) {
            throw new RuntimeConfigurationError(TraceBundle.message("configuration.validation.incorrectAppPath"));
        }
        String configPath = mySettings.getConfigPath();
        // The config file is optional: a blank path skips this check, but a non-blank one must
        // name an existing file.
        if (!StringUtil.isEmptyOrSpaces(configPath)) {
            File config = new File(configPath);
            if (!(config.isFile() && config.exists())) {
                throw new RuntimeConfigurationError(TraceBundle.message("configuration.validation.incorrectConfigPath"));
            }
        }
    }

    /**
     * Hard errors become an ExecutionException carrying the same message, which blocks the run;
     * any other RuntimeConfigurationException is swallowed, so the run still starts.
     */
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        try {
            checkConfiguration();
        } catch (RuntimeConfigurationError e) {
            throw new ExecutionException(e.getMessage());
        } catch (RuntimeConfigurationException ignored) {
        }
        return new TraceProfileState(this.getProject(), environment);
    }

    /**
     * **************SERIALIZATION **********************
     */

    @Override
    public void readExternal(@NotNull Element element) throws InvalidDataException {
        super.readExternal(element);
        // Runs after the base class has read its own data, and goes through setTraceSettings so
        // the cached config file is dropped.
        setTraceSettings(TraceNodeSettingsSerializationUtil.readFromXml(element));
    }

    @Override
    public void writeExternal(@NotNull Element element) throws WriteExternalException {
        super.writeExternal(element);
        TraceNodeSettingsSerializationUtil.writeToXml(element, getTraceSettings());
    }
    /**
     * **************HANDLE REFACTORING**********************
     */

    @Nullable
    @Override
    public RefactoringElementListener getRefactoringElementListener(PsiElement element) {
        // Without a config path there is nothing to track, so no listener is returned.
        if (StringUtil.isEmpty(mySettings.getConfigPath())) {
            return null;
        }
        VirtualFile file = PsiUtilBase.asVirtualFile(element);
        if (file == null) {
            return null;
        }
        String path = file.getPath();
        // VirtualFile paths use '/', so the stored path is normalized before the exact,
        // case-sensitive comparison; a stored "C:\p\spy.conf.js" then matches "C:/p/spy.conf.js".
        String configPath = FileUtil.toSystemIndependentName(mySettings.getConfigPath());
        if (configPath.equals(path)) {
            return new UndoRefactoringElementAdapter() {
                @Override
                protected void refactored(@NotNull PsiElement element, @Nullable String oldQualifiedName) {
                    VirtualFile newFile = PsiUtilBase.asVirtualFile(element);
                    if (newFile != null) {
                        // Converted back to the platform's separators before the path is stored in
                        // the settings.
                        String newPath = FileUtil.toSystemDependentName(newFile.getPath());
                        // Copies every other field unchanged and replaces only the config path;
                        // setTraceSettings also clears the cached config file.
                        setTraceSettings(new TraceNodeRunConfigurationSettings(mySettings.getProxyPort(), newPath,
                                mySettings.getTraceLimits(), mySettings.getNodeInterpreterRef(), mySettings.getNodeParams(),
                                mySettings.getWorkingDir(), mySettings.getAppPath(), mySettings.getAppParams(),
                                mySettings.getEnv(), mySettings.isPassParentEnv()));
                    }
                }
            };
        }
        return null;
    }
}
