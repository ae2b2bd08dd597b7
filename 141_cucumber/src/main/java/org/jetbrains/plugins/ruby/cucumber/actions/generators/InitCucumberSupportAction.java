/*
 * Shows the action only for modules with Rails support and, when it runs, opens the Cucumber setup
 * dialog for that module.
 */
package org.jetbrains.plugins.ruby.cucumber.actions.generators;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.Module;

import org.jetbrains.plugins.ruby.rails.actions.generators.actions.SimpleGeneratorInputValidator;
import org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil;

/**
 * Opens {@link InitCucumberSupportDialog} for a Rails module.
 */
public class InitCucumberSupportAction extends AnAction {
  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setVisible(RailsFacetUtil.hasRailsSupport(LangDataKeys.MODULE.getData(e.getDataContext())));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    // update only hides the action, so the Rails check runs again here before the dialog opens;
    // the data context may hold no module.
    if (!RailsFacetUtil.hasRailsSupport(module)) return;
    new InitCucumberSupportDialog(module, "Initialize Cucumber Support", new SimpleGeneratorInputValidator()).show();
  }
}
