// Stand-in for the host: the common button texts.
package com.intellij;

public final class CommonBundle {
  private CommonBundle() {
  }

  public static String getYesButtonText() {
    return "Yes";
  }

  public static String getNoButtonText() {
    return "No";
  }
}
