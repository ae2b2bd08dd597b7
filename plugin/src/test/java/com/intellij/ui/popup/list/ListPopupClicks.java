package com.intellij.ui.popup.list;

import javax.swing.JList;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/** Tests: what a user's click in the middle of a popup's row does, which the list's mouse listeners hear. */
public final class ListPopupClicks {
  private ListPopupClicks() {
  }

  public static void click(ListPopupImpl popup, int row) {
    JList<?> list = popup.getList();
    Rectangle cell = list.getCellBounds(row, row);
    MouseEvent e = new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, (int)cell.getCenterX(),
                                  (int)cell.getCenterY(), 1, false, MouseEvent.BUTTON1);
    for (MouseListener listener : list.getMouseListeners()) listener.mouseClicked(e);
  }
}
