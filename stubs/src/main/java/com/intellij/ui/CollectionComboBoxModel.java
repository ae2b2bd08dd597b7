// Stand-in for the host: a combo box model over a list.
package com.intellij.ui;

import javax.swing.DefaultComboBoxModel;
import java.util.ArrayList;
import java.util.List;

public class CollectionComboBoxModel<T> extends DefaultComboBoxModel<T> {
  @SuppressWarnings("unchecked")
  public T getSelected() {
    return (T)getSelectedItem();
  }

  public void add(T item) {
    // Unlike the platform model, the first item added to an empty model here becomes selected.
    addElement(item);
  }

  public void removeAll() {
    removeAllElements();
  }

  public boolean isEmpty() {
    return getSize() == 0;
  }

  public List<T> getItems() {
    List<T> items = new ArrayList<>();
    for (int i = 0; i < getSize(); i++) {
      items.add(getElementAt(i));
    }
    return items;
  }

  public void add(List<? extends T> items) {
    for (T item : items) {
      addElement(item);
    }
  }

  public CollectionComboBoxModel() {
  }

  public CollectionComboBoxModel(@org.jetbrains.annotations.NotNull java.util.List<T> items) {
    for (T item : items) addElement(item);
  }
}
