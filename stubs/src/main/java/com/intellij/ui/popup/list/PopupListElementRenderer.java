// Stand-in for the host: draws one element of a list popup.
package com.intellij.ui.popup.list;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public class PopupListElementRenderer<E> implements ListCellRenderer<E> {
  protected final JLabel myTextLabel = new JLabel();
  protected final JLabel myNextStepLabel = new JLabel();
  protected final javax.swing.JComponent mySeparatorComponent = new JLabel();

  public PopupListElementRenderer(ListPopupImpl popup) {
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
    myTextLabel.setText(String.valueOf(value));
    customizeComponent(list, value, isSelected);
    // Returns the bare text label, unlike the host, whose renderer returns a panel that holds it
    // with icons and a separator.
    return myTextLabel;
  }

  protected void customizeComponent(JList<? extends E> list, E value, boolean isSelected) {
  }
}
