// Stand-in for the host: the wizard step that extra settings fields are added to.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SettingsStep {
  @Nullable ModuleNameLocationSettings getModuleNameLocationSettings();

  void addSettingsField(@NotNull String label, @NotNull JComponent field);

  void addSettingsComponent(@NotNull JComponent component);
}
