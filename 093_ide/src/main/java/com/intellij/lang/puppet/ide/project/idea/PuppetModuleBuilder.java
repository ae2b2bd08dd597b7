/*
 * Adds a Puppet module entry to the Ruby module wizard. One settings object is shared with the
 * custom options step, which fills in the module name, while an SDK listener keeps the settings'
 * SDK up to date. After the Ruby builder creates the module, the Puppet module files are generated
 * in the module's first content root from the qualified name held in those settings. Apart from
 * the custom options step, no wizard steps are added.
 */
package com.intellij.lang.puppet.ide.project.idea;

import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.lang.puppet.PuppetBundle;
import com.intellij.lang.puppet.ide.actions.CreatePuppetModuleAction;
import com.intellij.lang.puppet.ide.project.PuppetProjectGeneratorSettings;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.ModifiableModuleModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleWithNameAlreadyExists;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ui.configuration.ModulesProvider;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.vfs.VirtualFile;

import icons.PuppetIcons;

import java.io.IOException;

import javax.swing.Icon;

import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.module.wizard.RubyModuleBuilder;

public class PuppetModuleBuilder extends RubyModuleBuilder {
  private static final String BUILDER_ID = "Puppet";

  /**
   * Shared with the options step built in getCustomOptionsStep, and read again in createModule, so
   * whatever that step writes here decides the generated module's name.
   */
  @NotNull private final PuppetProjectGeneratorSettings mySettings = new PuppetProjectGeneratorSettings();

  public PuppetModuleBuilder() {
    // Copies the builder's effective SDK into the settings on each SDK change, since the options
    // step has no SDK selector of its own.
    addSdkChangedListener(() -> mySettings.setSdk(getEffectiveSdk()));
  }

  @Nullable
  @Override
  public String getBuilderId() {
    return BUILDER_ID;
  }

  @Override
  public String getPresentableName() {
    return PuppetBundle.message("puppet.project.puppet.module");
  }

  @Override
  public String getParentGroup() {
    // Uses the Ruby builder's presentable name as the parent group, so this entry is listed under
    // the Ruby one.
    return super.getPresentableName();
  }

  @Override
  public ModuleWizardStep[] createWizardSteps(@NotNull final WizardContext wizardContext, @NotNull final ModulesProvider modulesProvider) {
    // Empty, because the only Puppet-specific step is the one returned by getCustomOptionsStep.
    return ModuleWizardStep.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public ModuleWizardStep getCustomOptionsStep(final WizardContext context, final Disposable parentDisposable) {
    return new PuppetModuleBuilderOptions(mySettings, parentDisposable);
  }

  @Override
  public Icon getNodeIcon() {
    return PuppetIcons.PuppetLogo;
  }

  @NotNull
  @Override
  public Module createModule(@NotNull ModifiableModuleModel moduleModel) throws InvalidDataException, IOException, ModuleWithNameAlreadyExists, JDOMException, ConfigurationException {
    final Module module = super.createModule(moduleModel);
    final ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
    final VirtualFile[] moduleRoots = moduleRootManager.getContentRoots();
    // If the new module has no content roots, no Puppet files are generated. If it has several,
    // only the first one gets them.
    if (moduleRoots.length > 0) {
      CreatePuppetModuleAction.createModule(module, moduleRoots[0], mySettings.getFullQualifiedName());
    }

    return module;
  }
}
