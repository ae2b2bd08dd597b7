// Stand-in for the host: an editor of settings of one kind.
package com.intellij.openapi.options;

public abstract class SettingsEditor<Settings> {
}
