// Stand-in for the host: something that shows styled text fragments and an icon.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ColoredTextContainer {
  void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes);

  default void setIcon(@Nullable Icon icon) {
  }
}
