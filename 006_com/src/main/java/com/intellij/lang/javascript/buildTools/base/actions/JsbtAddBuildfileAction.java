package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Shortcut;

import org.jetbrains.annotations.Nullable;

/**
 * The action adding a buildfile to a build tool's task tree, registered under {@link #ID}; the task tree names its keyboard
 * shortcut in its empty text.
 */
public final class JsbtAddBuildfileAction {
  public static final String ID = "JsbtAddBuildfileAction";

  private JsbtAddBuildfileAction() {
  }

  /** The first keyboard shortcut of the registered action, or null when it has none (or is not registered). */
  @Nullable
  public static Shortcut getKeyboardShortcut() {
    AnAction action = ActionManager.getInstance().getAction(ID);
    if (action == null) {
      return null;
    }
    for (Shortcut shortcut : action.getShortcutSet().getShortcuts()) {
      if (shortcut.isKeyboard()) {
        return shortcut;
      }
    }
    return null;
  }
}
