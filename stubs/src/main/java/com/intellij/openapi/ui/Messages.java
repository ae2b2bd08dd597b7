// Stand-in for the host: message dialogs (headless: no dialog is shown, every question is answered No/Cancel).
package com.intellij.openapi.ui;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;
import java.awt.Component;

public class Messages {
  public static final int YES = 0;
  public static final int NO = 1;

  public static Icon getWarningIcon() {
    return IconLoader.getIcon("/general/warningDialog.svg");
  }

  public static int showYesNoDialog(Component parent, String message, String title, Icon icon) {
    return NO;
  }
}
