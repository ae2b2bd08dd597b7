// Stand-in for the host: look-and-feel helpers.
package com.intellij.util.ui;

public final class UIUtil {
  private UIUtil() {
  }

  public static boolean isUnderDarcula() {
    return false;
  }
}
