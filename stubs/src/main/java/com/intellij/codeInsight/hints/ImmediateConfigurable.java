// Stand-in for the host: the settings form of an inlay provider.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface ImmediateConfigurable {
  @NotNull JComponent createComponent(@NotNull ChangeListener listener);
}
