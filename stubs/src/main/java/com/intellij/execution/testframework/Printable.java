// Stand-in for the host: a piece of a test's output that prints itself.
package com.intellij.execution.testframework;

import org.jetbrains.annotations.NotNull;

public interface Printable {
  void printOn(@NotNull Printer printer);
}
