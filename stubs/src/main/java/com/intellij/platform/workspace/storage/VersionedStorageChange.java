// Stand-in for the host: one change of the workspace model, as its event log hands it on.
package com.intellij.platform.workspace.storage;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class VersionedStorageChange {
  /** The changes of the entities of the class (here none). */
  public <T extends WorkspaceEntity> @NotNull List<?> getChanges(@NotNull Class<T> entityClass) {
    return List.of();
  }
}
