/*
 * Gives the all-tests Jest scope a settings form that is empty: the scope has nothing to set, so
 * reset and apply do nothing.
 */
package com.intellij.javascript.jest.scope;

import com.intellij.javascript.jest.JestRunSettings;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The "all tests" scope has nothing to set: an empty form.
 */
public class JestAllScopeView extends JestScopeView {
  /**
   * The panel is created once for each view, so getComponent returns the same panel every time.
   */
  private final JPanel myPanel = new JPanel();

  @Override
  public @NotNull JComponent getComponent() {
    return myPanel;
  }

  @Override
  public void resetFrom(@NotNull JestRunSettings settings) {
  }

  @Override
  public void applyTo(JestRunSettings.@NotNull Builder builder) {
  }
}
