// Stand-in for the host: finds the usages a rename changes.
package com.intellij.refactoring.rename.api;

import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface RenameUsageSearcher {
  @NotNull Collection<? extends Query<? extends RenameUsage>> collectSearchRequests(@NotNull RenameUsageSearchParameters parameters);
}
