// Stand-in for the host: the event dispatch thread.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public final class EDT {
  private EDT() {
  }

  public static boolean isCurrentThreadEdt() {
    return SwingUtilities.isEventDispatchThread();
  }
}
