// Stand-in for the host: shows a file in the system file manager (nothing is shown here).
package com.intellij.ide.actions;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class ShowFilePathAction {
  public static void openFile(@NotNull File file) {
  }
}
