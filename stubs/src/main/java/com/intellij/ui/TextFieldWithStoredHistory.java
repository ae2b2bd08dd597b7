// Stand-in for the host: a text field with history that the host keeps under a property name (kept in memory here).
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class TextFieldWithStoredHistory extends TextFieldWithHistory {
  public TextFieldWithStoredHistory(@NotNull String propertyName) {
  }
}
