package org.jetbrains.plugins.ruby.cucumber.actions.generators;

import javax.swing.JPanel;

import org.jetbrains.plugins.ruby.rails.actions.generators.GeneratorPanel;

/**
 * The content of the dialog that sets Cucumber support up in a Rails application.
 */
public class InitCucumberGeneratorPanel extends JPanel implements GeneratorPanel {
}
