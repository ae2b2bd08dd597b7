// Stand-in for the host: the project's workspace model (no entities here).
package com.intellij.platform.backend.workspace;

import com.intellij.openapi.project.Project;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import org.jetbrains.annotations.NotNull;

public final class WorkspaceModel {
  private static final WorkspaceModel INSTANCE = new WorkspaceModel();

  public static @NotNull WorkspaceModel getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull EntityStorage getCurrentSnapshot() {
    return new EntityStorage() {
    };
  }

  /** The model's changes as they happen (here none ever). */
  public @NotNull kotlinx.coroutines.flow.Flow<com.intellij.platform.workspace.storage.VersionedStorageChange> getEventLog() {
    return kotlinx.coroutines.flow.FlowKt.emptyFlow();
  }

  /** A snapshot of the model's entities. */
  public interface EntityStorage {
    default <E> @NotNull Sequence<E> entities(@NotNull Class<E> entityClass) {
      return SequencesKt.emptySequence();
    }
  }
}
