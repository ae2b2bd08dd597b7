/*
 * Toggle action that switches the panel's resources or classes view: it reads its checked state
 * from the panel, stores a change as myShowResourcesView in the project's RSProjectComponent
 * settings, and then rebuilds the panel.
 */
package com.intellij.ws.rest.view.actions;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.ws.rest.RSProjectComponent;
import com.intellij.ws.rest.view.RSViewFinderRecursivePanel;

public class ShowResourcesAction extends ToggleAction {
  private RSViewFinderRecursivePanel myPanel;

  public ShowResourcesAction(RSViewFinderRecursivePanel panel) {
    myPanel = panel;
  }

  @Override
  public void update(AnActionEvent e) {
    // The base update runs first; the label and a platform icon are then set on the presentation.
    super.update(e);
    e.getPresentation().setText("REST resources/Classes");
    e.getPresentation().setIcon(AllIcons.Nodes.ResourceBundle);
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    return myPanel.isShowResourcesView();
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    // Equal states skip both the write and the refresh, and a null settings object leaves
    // everything unchanged.
    if (state != myPanel.isShowResourcesView()) {
      RSProjectComponent.Settings settings = RSProjectComponent.getInstance(myPanel.getProject()).getState();
      if (settings != null) {
        settings.myShowResourcesView = state;
        myPanel.updatePanel();
      }
    }
  }
}
