// Stand-in for the host: a text search whose hits are replaced with a text built from the new name.
package com.intellij.refactoring.rename.api;

import com.intellij.model.search.SearchRequest;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public final class ReplaceTextTarget {
  private final SearchRequest mySearchRequest;
  private final Function<? super String, String> myUsageTextByName;

  public ReplaceTextTarget(@NotNull SearchRequest searchRequest, @NotNull Function<? super String, String> usageTextByName) {
    mySearchRequest = searchRequest;
    myUsageTextByName = usageTextByName;
  }

  public @NotNull Function<? super String, String> getUsageTextByName() {
    return myUsageTextByName;
  }
}
