// Stand-in for the host: a list popup (headless: never shown, so nothing is chosen).
package com.intellij.ui.popup.list;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.popup.ListPopupStep;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.awt.Point;

public class ListPopupImpl {
  private final ListPopupStep<?> myStep;

  public ListPopupImpl(ListPopupStep<?> step) {
    myStep = step;
  }

  protected ListCellRenderer getListElementRenderer() {
    return new DefaultListCellRenderer();
  }

  public void showInBestPositionFor(DataContext dataContext) {
  }

  public void showInScreenCoordinates(Component owner, Point point) {
  }
}
