// Stand-in for the host: builds a popup that lets the user choose from a list (never shown here).
package com.intellij.openapi.ui.popup;

import javax.swing.JList;

public class PopupChooserBuilder<T> {
  private final JList<T> myList;

  public PopupChooserBuilder(JList<T> list) {
    myList = list;
  }

  public PopupChooserBuilder<T> setTitle(String title) {
    return this;
  }

  public PopupChooserBuilder<T> setMovable(boolean movable) {
    return this;
  }

  public PopupChooserBuilder<T> setResizable(boolean resizable) {
    return this;
  }

  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) {
    return this;
  }

  /** The callback runs when the user picks an item. */
  public PopupChooserBuilder<T> setItemChoosenCallback(Runnable callback) {
    return this;
  }

  /** The popup is never shown here, so the listener is never told. */
  public PopupChooserBuilder<T> addListener(JBPopupListener listener) {
    return this;
  }

  public JBPopup createPopup() {
    return new JBPopup() {
    };
  }
}
