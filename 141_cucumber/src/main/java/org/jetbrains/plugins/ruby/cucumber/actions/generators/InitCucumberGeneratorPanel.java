package org.jetbrains.plugins.ruby.cucumber.actions.generators;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.rails.actions.generators.GeneratorPanel;

/**
 * The content of the dialog that sets Cucumber support up in a Rails application: the test framework, Spork and the
 * browser backend (Capybara, else Webrat) that the generator is told to use.
 */
public class InitCucumberGeneratorPanel extends JPanel implements GeneratorPanel {
  private final JCheckBox myRSpec = new JCheckBox("Use RSpec (else Test::Unit)");
  private final JCheckBox mySpork = new JCheckBox("Use Spork");
  private final JCheckBox myCapybara = new JCheckBox("Use Capybara (else Webrat)");

  public InitCucumberGeneratorPanel() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(myRSpec);
    add(mySpork);
    add(myCapybara);
  }

  @Override
  public @NotNull String getGeneratorArgs() {
    return CucumberUtil.getArguments(myRSpec.isSelected(), mySpork.isSelected(), myCapybara.isSelected());
  }
}
