// Stand-in for the host: builds a popup that lets the user choose one of the items (never shown here).
package com.intellij.openapi.ui.popup;

import com.intellij.util.Consumer;

import javax.swing.ListCellRenderer;

public interface IPopupChooserBuilder<T> {
  IPopupChooserBuilder<T> setTitle(String title);

  IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer);

  /** The callback gets the item the user picks. */
  IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback);

  JBPopup createPopup();
}
