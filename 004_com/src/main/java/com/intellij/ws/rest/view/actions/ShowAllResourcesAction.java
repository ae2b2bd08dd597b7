/*
 * Toggle action for showing all REST resources: it reads its checked state from the panel, stores
 * a change in the project's RSProjectComponent settings as myShowAllResources, and then rebuilds
 * the panel.
 */
package com.intellij.ws.rest.view.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.ws.rest.RSProjectComponent;
import com.intellij.ws.rest.view.RSViewFinderRecursivePanel;

import icons.RSIcons;

public class ShowAllResourcesAction extends ToggleAction {
  private RSViewFinderRecursivePanel myPanel;

  public ShowAllResourcesAction(RSViewFinderRecursivePanel panel) {
    myPanel = panel;
  }

  @Override
  public void update(AnActionEvent e) {
    // The base update runs first; the label and the class icon from RSIcons are then set on the
    // presentation.
    super.update(e);
    e.getPresentation().setText("Show All REST resources");
    e.getPresentation().setIcon(RSIcons.WebServicesClass);
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    return myPanel.isShowAllResources();
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    // Equal states skip both the write and the refresh, and a null settings object leaves
    // everything unchanged.
    if (state != myPanel.isShowAllResources()) {
      RSProjectComponent.Settings settings = RSProjectComponent.getInstance(myPanel.getProject()).getState();
      if (settings != null) {
        settings.myShowAllResources = state;
        myPanel.updatePanel();
      }
    }
  }
}
