package org.jetbrains.plugins.ruby.cucumber.actions;

import javax.swing.DefaultListCellRenderer;

/**
 * Renders the step definitions listed in the popup of the duplicate-step gutter mark.
 */
public class CucumberStepDefinitionListCellRenderer extends DefaultListCellRenderer {
}
