// Stand-in for the host: shows paths in text fields in a shortened form.
package com.intellij.webcore.ui;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathShortener {
  private PathShortener() {
  }

  /** The stand-in shortens nothing: the field keeps the text as typed. */
  public static void enablePathShortening(@NotNull JTextField textField, @Nullable JTextField baseDirField) {
  }

  /** The absolute path behind the field's (possibly shortened) text; here the text itself. */
  public static @NotNull String getAbsolutePath(@NotNull JTextField textField) {
    return textField.getText();
  }
}
