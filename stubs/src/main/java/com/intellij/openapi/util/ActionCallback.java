// Stand-in for the host: a callback that is marked done when an action ends.
package com.intellij.openapi.util;

public class ActionCallback {
  private boolean myDone;

  public void setDone() {
    myDone = true;
  }
}
