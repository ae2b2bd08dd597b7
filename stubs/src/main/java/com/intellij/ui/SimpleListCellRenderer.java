// Stand-in for the host: a list cell renderer that is a label, filled in for each value by a customizer.
package com.intellij.ui;

import com.intellij.ui.components.JBLabel;
import org.jetbrains.annotations.NotNull;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public abstract class SimpleListCellRenderer<T> extends JBLabel implements ListCellRenderer<T> {
  public interface Customizer<T> {
    void customize(@NotNull JBLabel label, T value, int index);
  }

  public static @NotNull <T> SimpleListCellRenderer<T> create(@NotNull Customizer<? super T> customizer) {
    return new SimpleListCellRenderer<T>() {
      @Override
      public void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        customizer.customize(this, value, index);
      }
    };
  }

  public abstract void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    // No reset or selection colours here; the platform renderer clears the label and applies
    // selection colours before calling customize.
    customize(list, value, index, isSelected, cellHasFocus);
    return this;
  }
}
