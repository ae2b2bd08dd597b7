// Stand-in for the host: an editable combo box that keeps a history of the entered texts.
package com.intellij.ui;

import com.intellij.openapi.ui.ComboBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public class TextFieldWithHistory extends ComboBox<String> {
  private int myHistorySize = 5;

  public TextFieldWithHistory() {
    setEditable(true);
    setEditor(new BasicComboBoxEditor());
  }

  public void setHistorySize(int historySize) {
    myHistorySize = historySize;
  }

  /** The items of the drop-down list, in order. */
  public @NotNull List<String> getHistory() {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      result.add(getItemAt(i));
    }
    return result;
  }

  public void setHistory(@NotNull List<String> history) {
    Object selected = getEditor().getItem();
    removeAllItems();
    for (String item : history) {
      addItem(item);
    }
    getEditor().setItem(selected);
  }

  public @NotNull JTextField getTextEditor() {
    return (JTextField)getEditor().getEditorComponent();
  }

  public @NotNull String getText() {
    return getTextEditor().getText();
  }

  public void setText(@Nullable String text) {
    getTextEditor().setText(text == null ? "" : text);
  }

  /** Puts the current text at the top of the history. */
  public void addCurrentTextToHistory() {
    String text = getText();
    if (text.isEmpty()) return;
    List<String> history = getHistory();
    history.remove(text);
    history.add(0, text);
    while (history.size() > myHistorySize) history.remove(history.size() - 1);
    setHistory(history);
  }

  public void setTextAndAddToHistory(@Nullable String text) {
    setText(text);
    addCurrentTextToHistory();
  }

  public void setMinimumAndPreferredWidth(int width) {
    setMinimumSize(new Dimension(width, getMinimumSize().height));
    setPreferredSize(new Dimension(width, getPreferredSize().height));
  }
}
