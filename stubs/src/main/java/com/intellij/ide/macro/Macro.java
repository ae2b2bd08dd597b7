// Stand-in for the host: a $Name$ macro expanded in tool and watcher settings.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public abstract class Macro {
  public abstract @NotNull String getName();

  /** Thrown when the user cancels the expansion of a macro. */
  public static class ExecutionCancelledException extends Exception {
  }
}
