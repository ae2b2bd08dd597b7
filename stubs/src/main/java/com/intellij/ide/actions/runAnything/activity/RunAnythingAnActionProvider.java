// Stand-in for the host: a Run Anything provider whose values are actions.
package com.intellij.ide.actions.runAnything.activity;

import com.intellij.ide.actions.runAnything.items.RunAnythingHelpItem;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Run Anything provider whose values are actions; unlike the host's class, execute here ignores
 * the chosen action and runs nothing.
 */
public abstract class RunAnythingAnActionProvider<V extends AnAction> implements RunAnythingProvider<V> {
  public abstract @NotNull Collection<V> getValues(@NotNull DataContext dataContext, @NotNull String pattern);

  public abstract @NotNull String getCommand(@NotNull V value);

  @Override
  public void execute(@NotNull DataContext dataContext, @NotNull V value) {
  }

  public @Nullable Icon getIcon(@NotNull V value) {
    return value.getTemplatePresentation().getIcon();
  }

  public @Nullable String getCompletionGroupTitle() {
    return null;
  }

  public @Nullable String getHelpGroupTitle() {
    return null;
  }

  public @Nullable String getHelpCommand() {
    return null;
  }

  public @Nullable String getHelpCommandPlaceholder() {
    return getHelpCommand();
  }

  public @Nullable String getHelpDescription() {
    return null;
  }

  public @Nullable Icon getHelpIcon() {
    return null;
  }

  public @Nullable RunAnythingHelpItem getHelpItem(@NotNull DataContext dataContext) {
    String placeholder = getHelpCommandPlaceholder();
    String command = getHelpCommand();
    return placeholder == null || command == null ? null : new RunAnythingHelpItem(placeholder, command, getHelpDescription(), getHelpIcon());
  }
}
