// Stand-in for the host: a read-only text field with a history dropdown and a browse button (a plain text field here).
package com.intellij.util.ui;

import com.intellij.openapi.util.Getter;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.util.PairConvertor;
import com.intellij.util.containers.Convertor;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import java.awt.event.ActionEvent;
import java.util.List;

public class ReadonlyFieldWithHistoryWithBrowseButton {
  private final JTextField myField = new JTextField();

  public JComponent getComponent() {
    return myField;
  }

  public void set(@NotNull String text) {
    myField.setText(text);
  }

  public @NotNull String get() {
    return myField.getText();
  }

  /**
   * The stub drops this runnable, so it never runs; the IDE's field calls its listeners.
   */
  public void addListener(Runnable runnable) {
  }

  public void setPreferredWidthToFitText() {
  }

  /**
   * The stub ignores every builder setter, unlike the IDE's builder, which applies them.
   */
  public static class Builder {
    public Builder withActionListener(PairConvertor<ActionEvent, String, String> listener) {
      return this;
    }

    public Builder withHistoryProvider(Getter<List<String>> historyProvider) {
      return this;
    }

    public Builder withRenderer(Convertor<TextFieldWithHistory, ListCellRenderer> rendererProvider) {
      return this;
    }

    public ReadonlyFieldWithHistoryWithBrowseButton build() {
      return new ReadonlyFieldWithHistoryWithBrowseButton();
    }
  }
}
