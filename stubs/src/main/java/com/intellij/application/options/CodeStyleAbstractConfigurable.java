// Stand-in for the host: a settings page for code style, showing the panel it makes over a copy of the settings.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CodeStyleAbstractConfigurable {
  private final CodeStyleSettings mySettings;

  protected CodeStyleAbstractConfigurable(@NotNull CodeStyleSettings settings, CodeStyleSettings cloneSettings, String displayName) {
    mySettings = settings;
  }

  protected abstract CodeStyleAbstractPanel createPanel(CodeStyleSettings settings);

  /** The settings in force, which the page's edits are compared with. */
  public @NotNull CodeStyleSettings getCurrentSettings() {
    return mySettings;
  }

  public @Nullable String getHelpTopic() {
    return null;
  }
}
