/*
 * Toggle actions that let a user show or hide REST resources by HTTP method in the panel's view.
 * Each nested subclass reads its checked state from the panel through isSelected. On a change it
 * writes the new flag into the project's RSProjectComponent settings and then asks the panel to
 * rebuild with updatePanel. The base class holds the panel and the label, and applies that label
 * on every update. The actions change the view only through those settings followed by the panel
 * refresh.
 */
package com.intellij.ws.rest.view.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.ws.rest.RSProjectComponent;
import com.intellij.ws.rest.view.RSViewFinderRecursivePanel;

import org.jetbrains.annotations.NotNull;

public abstract class CheckResourceTypeAction extends ToggleAction{
  /**
   * The panel that supplies each toggle's checked state and is refreshed after a change; all four
   * subclasses reach it through getPanel.
   */
  private RSViewFinderRecursivePanel myPanel;
  @NotNull private final String myName;

  protected CheckResourceTypeAction(@NotNull RSViewFinderRecursivePanel panel, @NotNull String name) {
    myPanel = panel;
    myName = name;
  }

  public RSViewFinderRecursivePanel getPanel() {
    return myPanel;
  }

  @Override
  public void update(AnActionEvent e) {
    // ToggleAction's own update runs first so its handling of the selected state is kept; only the
    // text is then replaced with the method label such as "@GET".
    super.update(e);
    e.getPresentation().setText(myName);
  }

  public static class Get extends CheckResourceTypeAction{
    public Get(@NotNull RSViewFinderRecursivePanel panel) {
      super(panel, "@GET");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return getPanel().isShowGet();
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // When the requested state equals what the panel already reports, nothing is written and the
      // panel is not rebuilt.
      if (state != getPanel().isShowGet()) {
        RSProjectComponent.Settings settings = RSProjectComponent.getInstance(getPanel().getProject()).getState();
        // getState may return null; the click is then ignored and the toggle keeps reading the old
        // value from the panel.
        if (settings != null) {
          settings.myShowGetResources = state;
          // The refresh comes after the flag is written so the rebuilt view sees the new setting.
          getPanel().updatePanel();
        }
      }
    }
  }

  public static class Put extends CheckResourceTypeAction{
    public Put(@NotNull RSViewFinderRecursivePanel panel) {
      super(panel, "@PUT");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return getPanel().isShowPut();
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      if (state != getPanel().isShowPut()) {
        RSProjectComponent.Settings settings = RSProjectComponent.getInstance(getPanel().getProject()).getState();
        if (settings != null) {
          settings.myShowPutResources = state;
          getPanel().updatePanel();
        }
      }
    }
  }

  public static class Post extends CheckResourceTypeAction{
    public Post(@NotNull RSViewFinderRecursivePanel panel) {
      super(panel, "@POST");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return getPanel().isShowPost();
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      if (state != getPanel().isShowPost()) {
        RSProjectComponent.Settings settings = RSProjectComponent.getInstance(getPanel().getProject()).getState();
        if (settings != null) {
          settings.myShowPostResources = state;
          getPanel().updatePanel();
        }
      }
    }
  }

  public static class Delete extends CheckResourceTypeAction{
    public Delete(@NotNull RSViewFinderRecursivePanel panel) {
      super(panel, "@DELETE");
    }

    @Override
    public boolean isSelected(AnActionEvent e) {
      return getPanel().isShowDelete();
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      if (state != getPanel().isShowDelete()) {
        RSProjectComponent.Settings settings = RSProjectComponent.getInstance(getPanel().getProject()).getState();
        if (settings != null) {
          settings.myShowDeleteResources = state;
          getPanel().updatePanel();
        }
      }
    }
  }
}
