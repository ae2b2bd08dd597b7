// Stand-in for the host: builds the labels that hints show.
package com.intellij.codeInsight.hint;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLabel;

public final class HintUtil {
  private HintUtil() {
  }

  public static @NotNull JComponent createInformationLabel(@NotNull String text) {
    return new JLabel(text);
  }
}
