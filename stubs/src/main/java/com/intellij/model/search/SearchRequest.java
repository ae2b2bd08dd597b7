// Stand-in for the host: a text to look for, optionally limited to a scope.
package com.intellij.model.search;

import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SearchRequest {
  @NotNull String getSearchString();

  default @Nullable SearchScope getSearchScope() {
    return null;
  }

  static @NotNull SearchRequest of(@NotNull String searchString) {
    return of(searchString, null);
  }

  static @NotNull SearchRequest of(@NotNull String searchString, @Nullable SearchScope searchScope) {
    return new SearchRequest() {
      @Override
      public @NotNull String getSearchString() {
        return searchString;
      }

      @Override
      public @Nullable SearchScope getSearchScope() {
        return searchScope;
      }
    };
  }
}
