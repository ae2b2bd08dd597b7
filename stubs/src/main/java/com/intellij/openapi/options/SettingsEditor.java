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

  private javax.swing.JComponent myComponent;

  /** Shows the settings in the editor. */
  public void resetFrom(@org.jetbrains.annotations.NotNull Settings settings) {
    resetEditorFrom(settings);
  }

  /** Writes the editor into the settings. */
  public void applyTo(@org.jetbrains.annotations.NotNull Settings settings) throws ConfigurationException {
    applyEditorTo(settings);
  }

  /** The editor's component, created on first use. */
  public @org.jetbrains.annotations.NotNull javax.swing.JComponent getComponent() {
    if (myComponent == null) myComponent = createEditor();
    return myComponent;
  }
}
