// Stand-in for the host: the mode the application was started in.
package com.intellij.idea;

public final class AppMode {
  private AppMode() {
  }

  public static boolean isRunningFromDevBuild() {
    return false;
  }
}
