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

  /** The common texts by key; "button.ok" is "OK", any other key stands for itself. */
  public static String message(@org.jetbrains.annotations.NotNull String key, Object @org.jetbrains.annotations.NotNull ... params) {
    return "button.ok".equals(key) ? "OK" : key;
  }
}
