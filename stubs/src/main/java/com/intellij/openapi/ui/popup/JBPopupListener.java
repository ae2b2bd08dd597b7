// Stand-in for the host: listens to a popup opening and closing.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
  default void onClosed(LightweightWindowEvent event) {
  }

  class Adapter implements JBPopupListener {
  }
}
