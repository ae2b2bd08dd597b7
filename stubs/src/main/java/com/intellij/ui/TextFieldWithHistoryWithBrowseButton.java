// Stand-in for the host: a text field with history and a "..." button.
package com.intellij.ui;

import com.intellij.openapi.ui.ComponentWithBrowseButton;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.BorderLayout;

public class TextFieldWithHistoryWithBrowseButton extends ComponentWithBrowseButton<TextFieldWithHistory> {
  private final TextFieldWithHistory myField = new TextFieldWithHistory();

  public TextFieldWithHistoryWithBrowseButton() {
    super(new BorderLayout());
    add(myField, BorderLayout.CENTER);
  }

  @Override
  public TextFieldWithHistory getChildComponent() {
    return myField;
  }

  public @NotNull String getText() {
    return myField.getText();
  }

  public void setText(@Nullable String text) {
    myField.setText(text);
  }

  public void setTextAndAddToHistory(@Nullable String text) {
    myField.setTextAndAddToHistory(text);
  }
}
