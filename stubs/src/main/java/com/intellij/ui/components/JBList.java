// Stand-in for the host: a list that shows a text while it is empty.
package com.intellij.ui.components;

import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import java.util.Collection;

public class JBList<E> extends JList<E> {
  private String myEmptyText = "";

  public JBList() {
    super(new DefaultListModel<>());
  }

  /** The items go in a DefaultListModel, so callers may add and remove through it. */
  public JBList(@NotNull Collection<? extends E> items) {
    this();
    DefaultListModel<E> model = (DefaultListModel<E>)getModel();
    for (E item : items) model.addElement(item);
  }

  @SafeVarargs
  public JBList(E @NotNull ... items) {
    this(java.util.Arrays.asList(items));
  }

  public void setEmptyText(@NotNull String text) {
    myEmptyText = text;
  }
}
