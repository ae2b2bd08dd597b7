// Stand-in for the host: a way to run a configuration (Run, Debug, ...).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public abstract class Executor {
  public abstract @NotNull String getId();
}
