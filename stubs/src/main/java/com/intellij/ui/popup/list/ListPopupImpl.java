// Stand-in for the host: a list popup (headless: never shown, so nothing is chosen).
package com.intellij.ui.popup.list;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.popup.ListPopupStep;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.awt.Point;

public class ListPopupImpl implements com.intellij.openapi.ui.popup.JBPopup {
  private final ListPopupStep<?> myStep;
  private final javax.swing.JList myList = new javax.swing.JList();
  private final ListModel myListModel = new ListModel();

  public ListPopupImpl(ListPopupStep<?> step) {
    myStep = step;
  }

  public ListPopupImpl(ListPopupStep<?> step, int maxRowCount) {
    myStep = step;
  }

  /** The popup's list model over the step's values. */
  public class ListModel extends javax.swing.AbstractListModel<Object> {
    @Override
    public int getSize() {
      return myStep.getValues().size();
    }

    @Override
    public Object getElementAt(int index) {
      return myStep.getValues().get(index);
    }

    public Object get(int index) {
      return getElementAt(index);
    }

    public void updateOriginalList() {
    }
  }

  public ListPopupStep<?> getStep() {
    return myStep;
  }

  public javax.swing.JList getList() {
    return myList;
  }

  public ListModel getListModel() {
    return myListModel;
  }

  public int getSelectedIndex() {
    return myList.getSelectedIndex();
  }

  public void registerAction(String name, int keyCode, int modifier, javax.swing.Action action) {
  }

  public void addListener(com.intellij.openapi.ui.popup.JBPopupListener listener) {
  }

  public void setAdText(String text) {
  }

  public javax.swing.JComponent getContent() {
    return new javax.swing.JPanel();
  }

  public void setSize(java.awt.Dimension size) {
  }

  public void closeOk(java.awt.event.InputEvent e) {
  }

  public void setOk(boolean ok) {
  }

  public void cancel() {
  }

  public void cancel(java.awt.event.InputEvent e) {
  }

  public void dispose() {
  }

  protected boolean isActionClick(java.awt.event.MouseEvent e) {
    return true;
  }

  protected ListCellRenderer getListElementRenderer() {
    return new DefaultListCellRenderer();
  }

  public void showInBestPositionFor(DataContext dataContext) {
  }

  public void showInScreenCoordinates(Component owner, Point point) {
  }
}
