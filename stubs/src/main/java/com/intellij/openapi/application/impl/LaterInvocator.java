// Stand-in for the host: the host's queue of UI events.
package com.intellij.openapi.application.impl;

public class LaterInvocator {
  public static boolean isInModalContext() {
    return false;
  }
}
