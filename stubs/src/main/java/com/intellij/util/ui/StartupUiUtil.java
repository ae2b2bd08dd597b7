// Stand-in for the host: look-and-feel values available from start-up.
package com.intellij.util.ui;

public final class StartupUiUtil {
  private StartupUiUtil() {
  }

  public static @org.jetbrains.annotations.NotNull java.awt.Font getLabelFont() {
    java.awt.Font font = javax.swing.UIManager.getFont("Label.font");
    return font != null ? font : new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12);
  }
}
