// Stand-in for the host: a command line run in a pseudo-terminal.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public class PtyCommandLine extends GeneralCommandLine {
  public @NotNull PtyCommandLine withConsoleMode(boolean consoleMode) {
    return this;
  }

  public @NotNull PtyCommandLine withInitialColumns(int columns) {
    return this;
  }
}
