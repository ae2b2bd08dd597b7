// Stand-in for the host: access to the current progress indicator; nothing is ever cancelled here.
package com.intellij.openapi.progress;

public abstract class ProgressIndicatorProvider {
  public static void checkCanceled() {
  }

  /** The indicator of the process running on this thread; this host runs none. */
  public static @org.jetbrains.annotations.Nullable ProgressIndicator getGlobalProgressIndicator() {
    return null;
  }
}
