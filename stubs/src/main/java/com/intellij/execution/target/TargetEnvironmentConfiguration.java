// Stand-in for the host: the stored settings of one target environment, with the id of its type.
package com.intellij.execution.target;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TargetEnvironmentConfiguration {
  private final String myTypeId;

  protected TargetEnvironmentConfiguration(@NotNull String typeId) {
    myTypeId = typeId;
  }

  public final @NotNull String getTypeId() {
    return myTypeId;
  }

  /** The type of this configuration; the host finds it among the registered types by the id. */
  public abstract @Nullable TargetEnvironmentType<?> getType();
}
