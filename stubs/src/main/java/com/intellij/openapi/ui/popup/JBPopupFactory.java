// Stand-in for the host: makes popups.
package com.intellij.openapi.ui.popup;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public <T> PopupChooserBuilder<T> createListPopupBuilder(javax.swing.JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  public ListPopup createListPopup(ListPopupStep<?> step) {
    return new ListPopup() {
    };
  }
}
