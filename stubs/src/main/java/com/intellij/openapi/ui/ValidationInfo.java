// Stand-in for the host: a validation message of a dialog and the component it points at.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class ValidationInfo {
  public final @NotNull String message;
  public final @Nullable JComponent component;

  public ValidationInfo(@NotNull String message) {
    this(message, null);
  }

  public ValidationInfo(@NotNull String message, @Nullable JComponent component) {
    this.message = message;
    this.component = component;
  }
}
