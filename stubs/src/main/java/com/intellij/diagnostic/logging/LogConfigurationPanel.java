// Stand-in for the host: the Logs tab of a run configuration's editor.
package com.intellij.diagnostic.logging;

import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.openapi.options.SettingsEditor;

public class LogConfigurationPanel<T extends RunConfigurationBase> extends SettingsEditor<T> {
}
