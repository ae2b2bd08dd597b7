// Stand-in for the host: a field showing environment variables, with a "..." button to edit them.
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private EnvironmentVariablesData myData = EnvironmentVariablesData.DEFAULT;

  public EnvironmentVariablesTextFieldWithBrowseButton() {
  }

  public @NotNull EnvironmentVariablesData getData() {
    return myData;
  }

  public void setData(@NotNull EnvironmentVariablesData data) {
    myData = data;
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> entry : data.getEnvs().entrySet()) {
      if (text.length() > 0) text.append(';');
      text.append(entry.getKey()).append('=').append(entry.getValue());
    }
    setText(text.toString());
  }
}
