// Stand-in for the host: a popup closed event.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final boolean myOk;

  public LightweightWindowEvent(boolean ok) {
    myOk = ok;
  }

  public boolean isOk() {
    return myOk;
  }
}
