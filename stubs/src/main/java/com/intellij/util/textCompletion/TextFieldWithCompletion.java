// Stand-in for the host: a one-line editor field that completes its text through a provider (no completion popup here).
package com.intellij.util.textCompletion;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTextField;

public class TextFieldWithCompletion extends JTextField {
  public TextFieldWithCompletion(@Nullable Project project, @NotNull TextCompletionProvider provider, @NotNull String value,
                                 boolean oneLineMode, boolean autoPopup, boolean forceAutoPopup) {
    super(value);
  }

  private String myPlaceholder;

  /** The text shown while the field is empty. */
  public void setPlaceholder(@Nullable String placeholder) {
    myPlaceholder = placeholder;
  }

  public @Nullable String getPlaceholder() {
    return myPlaceholder;
  }
}
