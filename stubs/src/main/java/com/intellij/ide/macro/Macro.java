// Stand-in for the host: a $Name$ macro expanded in tool and watcher settings.
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public abstract class Macro {
  public abstract @NotNull String getName();

  /** The macro's value in the context; null when the context has none. */
  public @org.jetbrains.annotations.Nullable String expand(@NotNull com.intellij.openapi.actionSystem.DataContext dataContext)
    throws ExecutionCancelledException {
    return null;
  }

  /** Thrown when the user cancels the expansion of a macro. */
  public static class ExecutionCancelledException extends Exception {
  }
}
