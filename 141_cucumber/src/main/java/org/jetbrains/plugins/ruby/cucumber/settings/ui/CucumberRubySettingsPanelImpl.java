package org.jetbrains.plugins.ruby.cucumber.settings.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The panel of the Cucumber for Ruby settings page.
 */
public class CucumberRubySettingsPanelImpl {
  private final JPanel myPanel = new JPanel();

  public JComponent getPanel() {
    return myPanel;
  }
}
