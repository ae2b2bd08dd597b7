// Stand-in for the host: a process handler whose console output keeps the ANSI colours.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColoredProcessHandler extends OSProcessHandler {
  public ColoredProcessHandler(@NotNull Process process, @Nullable String commandLine) {
    super(process, commandLine, null);
  }
}
