// Stand-in for the host: an extension that turns a find-usages search into queries of usages.
package com.intellij.find.usages.api;

import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface UsageSearcher {
  @NotNull Collection<? extends Query<? extends Usage>> collectSearchRequests(@NotNull UsageSearchParameters parameters);
}
