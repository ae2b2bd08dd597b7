// Stand-in for the host: builds a new module from the wizard's input.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.ModifiableModuleModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleWithNameAlreadyExists;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ui.configuration.ModulesProvider;
import com.intellij.openapi.util.InvalidDataException;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.IOException;

/**
 * Defaults only: no id, group, icon or wizard steps; createModule adds a module named by the
 * class's simple name to the given model.
 */
public abstract class ModuleBuilder {
  public @Nullable String getBuilderId() {
    return null;
  }

  public String getPresentableName() {
    return getClass().getSimpleName();
  }

  public String getParentGroup() {
    return null;
  }

  public Icon getNodeIcon() {
    return null;
  }

  public ModuleWizardStep[] createWizardSteps(@NotNull WizardContext wizardContext, @NotNull ModulesProvider modulesProvider) {
    return ModuleWizardStep.EMPTY_ARRAY;
  }

  public @Nullable ModuleWizardStep getCustomOptionsStep(WizardContext context, Disposable parentDisposable) {
    return null;
  }

  /** Headless: no module model to add to. */
  public @NotNull Module createModule(@NotNull ModifiableModuleModel moduleModel)
    throws InvalidDataException, IOException, ModuleWithNameAlreadyExists, JDOMException, ConfigurationException {
    return moduleModel.newModule(getPresentableName());
  }
}
