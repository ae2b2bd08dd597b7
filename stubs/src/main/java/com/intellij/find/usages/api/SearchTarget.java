// Stand-in for the host: something whose usages can be searched for.
package com.intellij.find.usages.api;

import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public interface SearchTarget {
  @NotNull Pointer<? extends SearchTarget> createPointer();

  @NotNull TargetPresentation presentation();

  @NotNull UsageHandler getUsageHandler();

  default @Nullable SearchScope getMaximalSearchScope() {
    return null;
  }

  default @NotNull Collection<? extends SearchRequest> getTextSearchRequests() {
    return Collections.emptyList();
  }
}
