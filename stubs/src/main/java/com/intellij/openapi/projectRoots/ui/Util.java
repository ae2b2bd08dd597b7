// Stand-in for the host: helpers of the root editors (no dialog here: no documentation URL is given).
package com.intellij.openapi.projectRoots.ui;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public final class Util {
  private Util() {
  }

  /** Asks for a documentation URL, offering the initial one: none is given here. */
  public static @Nullable VirtualFile showSpecifyJavadocUrlDialog(@NotNull JComponent parent, @Nullable String initialValue) {
    return null;
  }
}
