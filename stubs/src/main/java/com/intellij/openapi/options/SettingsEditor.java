// Stand-in for the host: an editor of settings of one kind.
package com.intellij.openapi.options;

public abstract class SettingsEditor<Settings> {
  /** Shows the settings in the editor's fields. */
  protected void resetEditorFrom(@org.jetbrains.annotations.NotNull Settings settings) {
  }

  /** Writes the editor's fields into the settings. */
  protected void applyEditorTo(@org.jetbrains.annotations.NotNull Settings settings) throws ConfigurationException {
  }

  protected @org.jetbrains.annotations.NotNull javax.swing.JComponent createEditor() {
    return new javax.swing.JPanel();
  }
}
