// Stand-in for the host: action helpers.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;

public final class ActionUtil {
  private ActionUtil() {
  }

  /** Gives the action the text, description, icon and shortcuts of the registered action with the id, if there is one. */
  public static void copyFrom(@NotNull AnAction action, @NotNull String actionId) {
    AnAction source = ActionManager.getInstance().getAction(actionId);
    if (source != null) {
      action.getTemplatePresentation().setText(source.getTemplatePresentation().getText());
      action.getTemplatePresentation().setDescription(source.getTemplatePresentation().getDescription());
      action.getTemplatePresentation().setIcon(source.getTemplatePresentation().getIcon());
      action.setShortcutSet(source.getShortcutSet());
    }
  }
}
