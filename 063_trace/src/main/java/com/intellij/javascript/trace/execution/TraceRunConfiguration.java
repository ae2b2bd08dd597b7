package com.intellij.javascript.trace.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * A run configuration that starts the spy-js trace server: it gives the server's command line, the
 * port the server listens on, the configuration sent to it once connected, and the user's optional
 * spy-js config file.
 */
public abstract class TraceRunConfiguration extends LocatableConfigurationBase {

    protected TraceRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    /** The configuration sent to the trace server once the session connects. */
    @NotNull
    public abstract JSONObject getConfigJson();

    /** The command line that starts the trace server. */
    @NotNull
    public abstract GeneralCommandLine createCommandLine() throws ExecutionException;

    /** The user's spy-js config file, or null when none is set or it is not found. */
    @Nullable
    public abstract VirtualFile getConfigFile();

    /** The port the trace server listens on. */
    public abstract int getProxyPort();

    /** Called once the trace server process has been created; subclasses start what runs beside it. */
    public void configurationStarted(@NotNull ProcessHandler processHandler) {
    }

    /** Called once the trace server process has ended; undoes what configurationStarted set up. */
    public void configurationStopped() {
    }
}
