package com.intellij.javascript.trace.execution;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The editor of a spy-js Node.js run configuration. It holds the settings shown and writes them back
 * to the configuration on apply.
 */
public class TraceNodeRunConfigurationEditor extends SettingsEditor<TraceNodeConfiguration> {
    private final Project myProject;
    private TraceNodeRunConfigurationSettings mySettings;

    public TraceNodeRunConfigurationEditor(@NotNull Project project) {
        myProject = project;
    }

    @NotNull
    public Project getProject() {
        return myProject;
    }

    @Override
    protected void resetEditorFrom(@NotNull TraceNodeConfiguration configuration) {
        mySettings = configuration.getTraceSettings();
    }

    @Override
    protected void applyEditorTo(@NotNull TraceNodeConfiguration configuration) {
        if (mySettings != null) {
            configuration.setTraceSettings(mySettings);
        }
    }
}
