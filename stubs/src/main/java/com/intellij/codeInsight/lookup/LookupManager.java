// Stand-in for the host: the completion popups of a project's editors (none is shown here).
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LookupManager {
  private static final LookupManager INSTANCE = new LookupManager();

  public static @NotNull LookupManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @Nullable LookupEx getActiveLookup() {
    return null;
  }

  /** Listens for the active popup changing ("activeLookup"); no popup is ever shown here, so it never hears of one. */
  public void addPropertyChangeListener(@NotNull java.beans.PropertyChangeListener listener) {
  }

  /** The same, until the parent is disposed. */
  public void addPropertyChangeListener(@NotNull java.beans.PropertyChangeListener listener,
                                        @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }
}
