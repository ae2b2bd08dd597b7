// Stand-in for the host: one step of the new-project/module wizard.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

public abstract class ModuleWizardStep {
  public static final ModuleWizardStep[] EMPTY_ARRAY = new ModuleWizardStep[0];

  public abstract JComponent getComponent();

  public abstract void updateDataModel();

  public boolean validate() throws ConfigurationException {
    return true;
  }
}
