/*
 * Registers the traced Node.js run configuration type with its id, localized name, description and
 * icon. It has one factory, which builds TraceNodeConfiguration templates named after the type.
 * DumbAware keeps the type usable while indexing runs.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.trace.TraceBundle;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import icons.SpyJSIcons;

import org.jetbrains.annotations.NotNull;

public class TraceNodeConfigurationType extends
        ConfigurationTypeBase implements DumbAware
{

    public TraceNodeConfigurationType() {
        // The first argument is the type id used to match stored configurations to this type.
        super("JavaScriptNodeJsTraceType", TraceBundle.message("configuration.node.name"),
                TraceBundle.message("configuration.node.description"), SpyJSIcons.Spyjs_nodejs);
        addFactory(new ConfigurationFactory(this) {
            @Override
            public boolean isConfigurationSingletonByDefault() {
                return true;
            }

            @Override
            public boolean canConfigurationBeSingleton() {
                return false;
            }

            @NotNull
            @Override
            public RunConfiguration createTemplateConfiguration(Project project) {
                // The factory passes itself in, so each configuration it creates is tied to this
                // factory.
                return new TraceNodeConfiguration(project, this, TraceBundle.message("configuration.node.name"));
            }
        });
    }

}
