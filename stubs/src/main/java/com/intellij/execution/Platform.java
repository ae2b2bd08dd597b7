// Stand-in for the host: the operating system family of a machine that runs processes, with its separators.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public enum Platform {
  WINDOWS('\\', ';', "\r\n"),
  UNIX('/', ':', "\n");

  public final char fileSeparator;
  public final char pathSeparator;
  public final @NotNull String lineSeparator;

  Platform(char fileSeparator, char pathSeparator, @NotNull String lineSeparator) {
    this.fileSeparator = fileSeparator;
    this.pathSeparator = pathSeparator;
    this.lineSeparator = lineSeparator;
  }

  /** The platform of this machine. */
  public static @NotNull Platform current() {
    return com.intellij.openapi.util.SystemInfo.isWindows ? WINDOWS : UNIX;
  }
}
