// Stand-in for the host: a list popup over a step's values (headless: never drawn; a click on a row of its list chooses it).
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ListPopupImpl implements com.intellij.openapi.ui.popup.ListPopup {
  private final ListPopupStep<?> myStep;
  private final ListModel myListModel = new ListModel();
  private final javax.swing.JList myList = new javax.swing.JList(myListModel);
  private final List<JBPopupListener> myListeners = new ArrayList<>();
  private boolean myOk;
  private boolean myClosed;

  public ListPopupImpl(ListPopupStep<?> step) {
    myStep = step;
    // A click on a row chooses its value, where the popup takes clicks as choices.
    myList.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int row = myList.locationToIndex(e.getPoint());
        if (row >= 0 && isActionClick(e)) choose(myListModel.get(row), e);
      }
    });
  }

  public ListPopupImpl(ListPopupStep<?> step, int maxRowCount) {
    this(step);
  }

  /** The step hears of the choice; a final one closes the popup OK, then the step's final runnable runs. */
  @SuppressWarnings("unchecked")
  private void choose(Object value, java.awt.event.InputEvent e) {
    ListPopupStep<Object> step = (ListPopupStep<Object>)myStep;
    if (!step.isSelectable(value) || step.onChosen(value, true) != PopupStep.FINAL_CHOICE) return;
    closeOk(e);
    Runnable runnable = step.getFinalRunnable();
    if (runnable != null) runnable.run();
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
      fireContentsChanged(this, 0, getSize());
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

  public void addListener(JBPopupListener listener) {
    myListeners.add(listener);
  }

  public void setAdText(String text) {
  }

  public javax.swing.JComponent getContent() {
    return new javax.swing.JPanel();
  }

  public void setSize(java.awt.Dimension size) {
  }

  public void closeOk(java.awt.event.InputEvent e) {
    setOk(true);
    close();
  }

  /** Whether the popup closes as OK. */
  public void setOk(boolean ok) {
    myOk = ok;
  }

  public void cancel() {
    cancel(null);
  }

  public void cancel(java.awt.event.InputEvent e) {
    close();
  }

  /** Once: the step hears of a cancel, the listeners of the close (OK or not), then the popup is disposed. */
  private void close() {
    if (myClosed) return;
    myClosed = true;
    if (!myOk) myStep.canceled();
    for (JBPopupListener listener : myListeners) listener.onClosed(new LightweightWindowEvent(myOk));
    dispose();
  }

  public void dispose() {
  }

  protected boolean isActionClick(java.awt.event.MouseEvent e) {
    return true;
  }

  protected ListCellRenderer getListElementRenderer() {
    return new DefaultListCellRenderer();
  }

  public void showInScreenCoordinates(Component owner, Point point) {
  }
}
