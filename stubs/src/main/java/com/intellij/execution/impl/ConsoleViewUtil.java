// Stand-in for the host: console helpers; without highlighters, text "as a file type" is printed as normal output.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public final class ConsoleViewUtil {
  private ConsoleViewUtil() {
  }

  public static void printAsFileType(@NotNull ConsoleView console, @NotNull String text, @NotNull FileType fileType) {
    console.print(text, ConsoleViewContentType.NORMAL_OUTPUT);
  }
}
