package com.intellij.javascript.jest.scope;

import com.intellij.javascript.jest.JestRunSettings;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The settings form of one Jest scope kind: shows the settings' values and writes the edited ones back.
 */
public abstract class JestScopeView {
  public abstract @NotNull JComponent getComponent();

  public abstract void resetFrom(@NotNull JestRunSettings settings);

  public abstract void applyTo(JestRunSettings.@NotNull Builder builder);
}
