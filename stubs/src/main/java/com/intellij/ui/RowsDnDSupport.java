// Stand-in for the host: drag-and-drop of list rows (nothing to drag here).
package com.intellij.ui;

import com.intellij.util.ui.EditableModel;

import javax.swing.JComponent;

public final class RowsDnDSupport {
  public static void install(JComponent component, EditableModel model) {
  }
}
