// Stand-in for the host: the panel of common program parameters.
package com.intellij.execution.ui;

import com.intellij.ui.components.fields.ExtendableTextField;

import org.jetbrains.annotations.NotNull;

public class CommonProgramParametersPanel {
  /** Adds the host's macro insertion to the field; the stand-in has no macros to offer. */
  public static void addMacroSupport(@NotNull ExtendableTextField textField) {
  }
}
