// Stand-in for the host: the implementation of the stub indexes; nothing is indexed here.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public class StubIndexImpl extends StubIndex {
  /** Counts the changes of one index; nothing is indexed here, so it never changes. */
  public @NotNull ModificationTracker getIndexModificationTracker(@NotNull StubIndexKey<?, ?> indexKey, @NotNull Project project) {
    return ModificationTracker.NEVER_CHANGED;
  }
}
