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
}
