// Stand-in for the host: the Ruby plug-in's settings pane of a project generator: an SDK chooser above the generator's own settings.
package org.jetbrains.plugins.ruby.wizard;

import com.intellij.facet.ui.ValidationResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class RubyProjectGeneratorPane {
  private final JPanel myMainPanel = new JPanel();

  protected RubyProjectGeneratorPane(@NotNull Object settings) {
  }

  protected void init() {
    myMainPanel.setLayout(new BoxLayout(myMainPanel, BoxLayout.Y_AXIS));
    RubySdkPanel sdkPanel = getSdkComboPane();
    if (sdkPanel != null) myMainPanel.add(sdkPanel);
    myMainPanel.add(getSettingsComponent());
  }

  protected abstract @NotNull JComponent getSettingsComponent();

  protected @Nullable RubySdkPanel getSdkComboPane() {
    return null;
  }

  public @NotNull ValidationResult validateSettings() {
    return ValidationResult.OK;
  }

  public @NotNull JComponent getMainPanel() {
    return myMainPanel;
  }
}
