// Stand-in for the host: the settings dialog.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.ui.DialogWrapper;

public abstract class SettingsDialog extends DialogWrapper {
}
