/*
 * Exercises the Puppet module creation features: visibility of the create-module action, the user
 * and module name patterns, the registered module builder and its wizard step, and the order of
 * the generator pane's checks. withPuppet builds generator settings whose reported puppet version
 * is fixed. This lets pane validation get past the gem check to the name rules. The wizard step
 * test uses a fresh WizardContext instead and expects the no-puppet error.
 */
package com.intellij.lang.puppet.ide;

import com.intellij.facet.ui.ValidationResult;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.lang.puppet.PuppetBundle;
import com.intellij.lang.puppet.ide.actions.CreatePuppetModuleAction;
import com.intellij.lang.puppet.ide.project.PuppetProjectGeneratorPane;
import com.intellij.lang.puppet.ide.project.PuppetProjectGeneratorSettings;
import com.intellij.lang.puppet.ide.project.idea.PuppetModuleBuilder;
import com.intellij.lang.puppet.ide.project.idea.PuppetModuleBuilderOptions;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PuppetModuleCreationTest {
  /** Settings of an SDK that has the puppet gem. */
  private static PuppetProjectGeneratorSettings withPuppet(String user, String module) {
    PuppetProjectGeneratorSettings settings = new PuppetProjectGeneratorSettings() {
      // A non-null version is all the pane tests rely on; with "team1" and "ntp" the pane then
      // reports success.
      @Override public String getPuppetVersion() { return "7.24.0"; }
    };
    settings.setUsername(user);
    settings.setModuleName(module);
    return settings;
  }

  @Test
  void createModuleActionIsOfferedOnlyForADirectory() {
    CreatePuppetModuleAction action = (CreatePuppetModuleAction)ActionManager.getInstance().getAction("Puppet.CreateModule");
    // The event carries a project but no directory, so update is expected to hide the action.
    AnActionEvent noDirectory = new AnActionEvent(Map.of("project", ProjectManager.getInstance().getDefaultProject()));
    action.update(noDirectory);
    assertFalse(noDirectory.getPresentation().isVisible());
  }

  @Test
  void moduleAndUserNamesFollowTheGeneratorRules() {
    // User names: "team1" and "my_org" match, while the hyphen in "my-org" does not.
    assertTrue(CreatePuppetModuleAction.PUPPET_USER_NAME_PATTERN.matcher("team1").matches());
    assertTrue(CreatePuppetModuleAction.PUPPET_USER_NAME_PATTERN.matcher("my_org").matches());
    assertFalse(CreatePuppetModuleAction.PUPPET_USER_NAME_PATTERN.matcher("my-org").matches());
    // Module names: "ntp_2" matches, while a capital first letter ("Ntp") or a leading digit
    // ("2ntp") does not.
    assertTrue(CreatePuppetModuleAction.PUPPET_MODULE_NAME_PATTERN.matcher("ntp_2").matches());
    assertFalse(CreatePuppetModuleAction.PUPPET_MODULE_NAME_PATTERN.matcher("Ntp").matches());
    assertFalse(CreatePuppetModuleAction.PUPPET_MODULE_NAME_PATTERN.matcher("2ntp").matches());
    // The full name joins user and module with a hyphen: "team1" and "ntp" give "team1-ntp".
    assertEquals("team1-ntp", withPuppet("team1", "ntp").getFullQualifiedName());
  }

  @Test
  void wizardStepRefusesToGoOnWithoutThePuppetGem() {
    PuppetModuleBuilder builder = null;
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Scans every "com.intellij.moduleBuilder" registration for a PuppetModuleBuilder; builder
    // stays null when none is found, which fails the assertion below.
    for (PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.moduleBuilder")) {
      if (registry.getInstance(registration) instanceof PuppetModuleBuilder) builder = (PuppetModuleBuilder)registry.getInstance(registration);
    }
    assertNotNull(builder);
    assertEquals("Puppet", builder.getBuilderId());
    assertEquals(PuppetBundle.message("puppet.project.puppet.module"), builder.getPresentableName());

    // A no-op Disposable serves as the step's parent.
    Disposable parent = () -> { };
    // The step comes from a fresh WizardContext, and validate must refuse with the no-puppet
    // message instead of letting the wizard go on.
    ModuleWizardStep step = builder.getCustomOptionsStep(new WizardContext(), parent);
    assertTrue(step instanceof PuppetModuleBuilderOptions);
    ConfigurationException error = assertThrows(ConfigurationException.class, step::validate);
    assertEquals(PuppetBundle.message("puppet.project.dialog.error.no.puppet"), error.getMessage());
  }

  @Test
  void paneChecksUserNameThenModuleName() {
    // Both names are bad here, yet the user name message is expected, so the user name is checked
    // first.
    ValidationResult badUser = new PuppetProjectGeneratorPane(withPuppet("my-org", "Ntp")).validateSettings();
    assertEquals(PuppetBundle.message("puppet.project.dialog.error.username"), badUser.getErrorMessage());
    // With a valid user name, the bad module name "Ntp" gives the module name message.
    ValidationResult badModule = new PuppetProjectGeneratorPane(withPuppet("team1", "Ntp")).validateSettings();
    assertEquals(PuppetBundle.message("puppet.project.dialog.error.modulename"), badModule.getErrorMessage());
    // With both names valid and a version present, validation passes.
    assertTrue(new PuppetProjectGeneratorPane(withPuppet("team1", "ntp")).validateSettings().isOk());
  }
}
