// Stand-in for the host: a user action.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class AnAction {
  private final Presentation myPresentation = new Presentation();

  /**
   * Both arguments are ignored, so getShortcutSet keeps its old value; the real AnAction stores
   * the set and binds its shortcuts to the component.
   */
  public void registerCustomShortcutSet(@Nullable ShortcutSet shortcutSet, @Nullable javax.swing.JComponent component) {
  }

  public AnAction() {
  }

  public AnAction(@Nullable Icon icon) {
    myPresentation.setIcon(icon);
  }

  private ShortcutSet myShortcutSet = new ShortcutSet() {};

  public @NotNull ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public void setShortcutSet(@NotNull ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet;
  }

  public AnAction(@Nullable String text) {
    myPresentation.setText(text);
  }

  public AnAction(@NotNull java.util.function.Supplier<String> text, @NotNull java.util.function.Supplier<String> description, @Nullable Icon icon) {
    this(text.get(), description.get(), icon);
  }

  public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    myPresentation.setText(text);
    myPresentation.setDescription(description);
    myPresentation.setIcon(icon);
  }

  public static @Nullable com.intellij.openapi.project.Project getEventProject(@Nullable AnActionEvent e) {
    return e == null ? null : e.getData(CommonDataKeys.PROJECT);
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e);

  public void update(@NotNull AnActionEvent e) {
  }

  public final @NotNull Presentation getTemplatePresentation() {
    return myPresentation;
  }

  public @Nullable String getTemplateText() {
    return myPresentation.getText();
  }

  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
}
