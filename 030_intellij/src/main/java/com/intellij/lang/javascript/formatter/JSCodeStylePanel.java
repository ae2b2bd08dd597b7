package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The general tab of the JavaScript code-style page (it holds no options of its own here), and the combo boxes of the
 * JavaScript code-style tabs: each item is a plain value or a value shown under a text of its own.
 */
public final class JSCodeStylePanel extends CodeStyleAbstractPanel {
  private final JPanel myPanel = new JPanel();

  public JSCodeStylePanel(@NotNull Language language, @NotNull CodeStyleSettings settings) {
    super(language, null, settings);
  }

  @Override
  protected EditorHighlighter createHighlighter(@NotNull EditorColorsScheme scheme) {
    return null;
  }

  @Override
  protected String getPreviewText() {
    return null;
  }

  @Override
  public void apply(CodeStyleSettings settings) {
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    return false;
  }

  @Override
  public @Nullable JComponent getPanel() {
    return myPanel;
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
  }

  /** A value shown in a combo box under its text. */
  public static final class SimpleComboboxItem {
    private final Object myValue;
    private final String myText;

    public SimpleComboboxItem(@NotNull Object value, @NotNull String text) {
      myValue = value;
      myText = text;
    }

    @Override
    public String toString() {
      return myText;
    }
  }

  /** Fills the combo box with the items, in their order. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void initCombobox(@NotNull JComboBox comboBox, Object @NotNull ... items) {
    comboBox.setModel(new DefaultComboBoxModel(items));
  }

  /** The value of the selected item: an item's own value, or the plain item itself; null when nothing is selected. */
  public static @Nullable Object getComboboxValue(@NotNull JComboBox<?> comboBox) {
    Object item = comboBox.getSelectedItem();
    return item instanceof SimpleComboboxItem ? ((SimpleComboboxItem)item).myValue : item;
  }

  /** Selects the item whose value is the given one; the selection stays where no item has it. */
  public static void selectComboboxValue(@NotNull JComboBox<?> comboBox, @Nullable Object value) {
    ComboBoxModel<?> model = comboBox.getModel();
    for (int i = 0; i < model.getSize(); i++) {
      Object item = model.getElementAt(i);
      Object itemValue = item instanceof SimpleComboboxItem ? ((SimpleComboboxItem)item).myValue : item;
      if (itemValue != null && itemValue.equals(value)) {
        comboBox.setSelectedIndex(i);
        return;
      }
    }
  }
}
