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

  public static int showYesNoDialog(String message, String title, Icon icon) {
    // Always NO here without a dialog, whereas the host shows the question and returns the button
    // the user presses.
    return NO;
  }

  public static int showYesNoDialog(Component parent, String message, String title, Icon icon) {
    return NO;
  }

  /** Headless: the dialog is cancelled. */
  public static @org.jetbrains.annotations.Nullable String showInputDialog(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project,
                                                                           String message, String title, @org.jetbrains.annotations.Nullable Icon icon,
                                                                           @org.jetbrains.annotations.Nullable String initialValue,
                                                                           @org.jetbrains.annotations.Nullable InputValidator validator) {
    return null;
  }

  public static final String YES_BUTTON = "Yes";
  public static final String NO_BUTTON = "No";

  public static Icon getQuestionIcon() {
    return IconLoader.getIcon("/general/questionDialog.svg");
  }

  public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon,
                                    DialogWrapper.DoNotAskOption doNotAskOption) {
    return NO;
  }

  /** Headless: the dialog is cancelled. */
  public static int showOkCancelDialog(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, String message, String title,
                                       String okText, String cancelText, @org.jetbrains.annotations.Nullable Icon icon) {
    // Always CANCEL here, whereas the host returns OK when the user confirms.
    return CANCEL;
  }

  public static void showInfoMessage(String message, String title) {
  }

  public static void showErrorDialog(String message, String title) {
  }

  public static final int OK = 0;
  public static final int CANCEL = 2;

  public static int showOkCancelDialog(com.intellij.openapi.project.Project project, String message, String title, Icon icon) {
    return CANCEL;
  }

  public static void showErrorDialog(com.intellij.openapi.project.Project project, String message, String title) {
  }

  public static void showWarningDialog(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, String message, String title) {
  }

  public static void showMessageDialog(String message, String title, Icon icon) {
  }

  /** Headless: no dialog is shown; the answer is the default option. */
  public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return defaultOptionIndex;
  }
}
