// Stand-in for the host: UI helpers.
package com.intellij.ui;

import javax.swing.JComponent;
import java.awt.Dimension;

public final class GuiUtils {
  public static Dimension getSizeByChars(int chars, JComponent component) {
    return new Dimension(0, 0);
  }

  /** Runs the task at once on the UI thread, else queues it there. */
  public static void invokeLaterIfNeeded(@org.jetbrains.annotations.NotNull Runnable runnable,
                                         @org.jetbrains.annotations.NotNull com.intellij.openapi.application.ModalityState modalityState) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) runnable.run();
    else javax.swing.SwingUtilities.invokeLater(runnable);
  }
}
