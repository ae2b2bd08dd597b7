// Stand-in for the host: a help line of Run Anything (placeholder, command, description and icon).
package com.intellij.ide.actions.runAnything.items;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunAnythingHelpItem {
  private final String myPlaceholder;
  private final String myCommand;

  public RunAnythingHelpItem(@NotNull String placeholder, @NotNull String command, @Nullable String description, @Nullable Icon icon) {
    myPlaceholder = placeholder;
    myCommand = command;
  }

  public @NotNull String getPlaceholder() {
    return myPlaceholder;
  }

  public @NotNull String getCommand() {
    return myCommand;
  }
}
