/*
 * Provides the wizard step that shows the Puppet project generator pane for the shared settings,
 * checks that pane's input and returns its panel. The pane's SDK selector is hidden.
 * updateDataModel is left empty.
 */
package com.intellij.lang.puppet.ide.project.idea;

import com.intellij.facet.ui.ValidationResult;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.lang.puppet.ide.project.PuppetProjectGeneratorPane;
import com.intellij.lang.puppet.ide.project.PuppetProjectGeneratorSettings;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.wizard.RubySdkPanel;

public class PuppetModuleBuilderOptions extends ModuleWizardStep {
  private PuppetProjectGeneratorPane myGeneratorTab;

  public PuppetModuleBuilderOptions(@NotNull final PuppetProjectGeneratorSettings settings,
                                    @NotNull final Disposable parentDisposable) {
    myGeneratorTab = new PuppetProjectGeneratorPane(settings) {
      @Nullable
      @Override
      protected RubySdkPanel getSdkComboPane() {
        // no SDK selector on this step
        return null;
      }
    };

    // Clears the pane reference when the parent disposable is disposed, so validate and
    // getComponent must only be called before then.
    Disposer.register(parentDisposable, () -> myGeneratorTab = null);
  }

  @Override
  public boolean validate() throws ConfigurationException {
    // The inherited check runs first, and if it fails, the pane is not validated.
    if (!super.validate()) {
      return false;
    }

    final ValidationResult validationResult = myGeneratorTab.validateSettings();
    if (validationResult.isOk()) {
      return true;
    }
    // When the pane's input is not valid, this throws with the pane's error message instead of
    // returning false, so the reason is carried to the wizard.
    throw new ConfigurationException(validationResult.getErrorMessage());
  }

  @Override
  public JComponent getComponent() {
    return myGeneratorTab.getMainPanel();
  }

  @Override
  public void updateDataModel() {
  }
}
