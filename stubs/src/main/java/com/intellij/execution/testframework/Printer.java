// Stand-in for the host: where a test's output is printed (text and links).
package com.intellij.execution.testframework;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import org.jetbrains.annotations.NotNull;

public interface Printer {
  void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

  void printHyperlink(@NotNull String text, @NotNull HyperlinkInfo info);
}
