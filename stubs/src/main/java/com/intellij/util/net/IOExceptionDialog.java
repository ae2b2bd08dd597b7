// Stand-in for the host: the dialog that reports a network error and asks whether to try again (no dialog here: no retry).
package com.intellij.util.net;

public final class IOExceptionDialog {
  private IOExceptionDialog() {
  }

  public static boolean showErrorDialog(String title, String text) {
    return false;
  }
}
