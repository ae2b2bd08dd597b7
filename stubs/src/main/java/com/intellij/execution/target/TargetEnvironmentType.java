// Stand-in for the host: a kind of target environment (this machine, a container, a remote host), known by its id.
package com.intellij.execution.target;

import org.jetbrains.annotations.NotNull;

public abstract class TargetEnvironmentType<C extends TargetEnvironmentConfiguration> {
  private final String myId;

  protected TargetEnvironmentType(@NotNull String id) {
    myId = id;
  }

  public final @NotNull String getId() {
    return myId;
  }
}
