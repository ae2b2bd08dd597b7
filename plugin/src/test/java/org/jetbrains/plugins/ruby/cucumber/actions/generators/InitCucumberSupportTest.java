/*
 * Checks the Cucumber init action and its dialog. The registered action hides itself for an event
 * with no context, and the dialog's generator panel maps its check boxes to generator options. The
 * panel's components are read by index, so the test depends on their order: 0 picks rspec over
 * testunit, 1 adds spork, and 2 picks capybara over webrat.
 */
package org.jetbrains.plugins.ruby.cucumber.actions.generators;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.plugins.ruby.rails.actions.generators.actions.SimpleGeneratorInputValidator;
import org.junit.jupiter.api.Test;

import javax.swing.JCheckBox;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/** Setting Cucumber up in a Rails application: the registered action, its dialog and the generator options chosen there. */
class InitCucumberSupportTest {
  @Test
  void theDialogsPanelTurnsTheChosenFrameworksIntoGeneratorOptions() {
    // An event built from an empty data map.
    AnActionEvent outsideRails = new AnActionEvent(new HashMap<>());
    ActionManager.getInstance().getAction("Cucumber.InitSupport").update(outsideRails);
    assertFalse(outsideRails.getPresentation().isVisible());

    InitCucumberSupportDialog dialog = new InitCucumberSupportDialog(null, "Initialize Cucumber Support", new SimpleGeneratorInputValidator());
    InitCucumberGeneratorPanel panel = (InitCucumberGeneratorPanel)dialog.getGeneratorContent();
    // The dialog returns the same panel on each call rather than building a new one.
    assertSame(panel, dialog.getGeneratorContent());
    // With no box ticked, the defaults are testunit and webrat.
    assertEquals("--testunit --webrat", panel.getGeneratorArgs());
    ((JCheckBox)panel.getComponent(0)).setSelected(true);
    ((JCheckBox)panel.getComponent(2)).setSelected(true);
    assertEquals("--rspec --capybara", panel.getGeneratorArgs());
    ((JCheckBox)panel.getComponent(1)).setSelected(true);
    // spork is placed between the test framework and the browser option.
    assertEquals("--rspec --spork --capybara", panel.getGeneratorArgs());
  }
}
