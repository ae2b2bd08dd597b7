package com.intellij.javascript.testFramework.util;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * Edits the full name of a suite or test: the names from the outermost suite down, one a line.
 */
public class TestFullNameView {
  private final JTextArea myTextArea = new JTextArea(3, 30);

  public TestFullNameView(@NotNull @NlsContexts.PopupTitle String popupTitle) {
    myTextArea.setToolTipText(popupTitle);
  }

  public @NotNull JComponent getComponent() {
    return myTextArea;
  }

  public void setNames(@NotNull List<String> names) {
    myTextArea.setText(String.join("\n", names));
  }

  /** The non-blank lines, in order. */
  public @NotNull List<String> getNames() {
    List<String> names = new ArrayList<>();
    for (String line : myTextArea.getText().split("\n")) {
      if (!StringUtil.isEmptyOrSpaces(line)) {
        names.add(line);
      }
    }
    return names;
  }
}
