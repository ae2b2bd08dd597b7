// Stand-in for the host: line separators.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public enum LineSeparator {
  /**
   * Platform adds CRLF and CR.
   */
  LF("\n");

  private final String mySeparator;

  LineSeparator(@NotNull String separator) {
    mySeparator = separator;
  }

  public @NotNull String getSeparatorString() {
    return mySeparator;
  }
}
