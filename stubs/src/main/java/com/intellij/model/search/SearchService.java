// Stand-in for the host: builds word-search queries (here: queries that find nothing).
package com.intellij.model.search;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

public class SearchService {
  private static final SearchService INSTANCE = new SearchService();

  public static @NotNull SearchService getInstance() {
    return INSTANCE;
  }

  public @NotNull SearchWordQueryBuilder searchWord(@NotNull Project project, @NotNull String word) {
    return new SearchWordQueryBuilder();
  }

  public static class SearchWordQueryBuilder {
    public @NotNull SearchWordQueryBuilder inScope(@NotNull SearchScope searchScope) {
      return this;
    }

    public @NotNull SearchWordQueryBuilder inFilesWithLanguage(@NotNull Language language) {
      return this;
    }

    public @NotNull SearchWordQueryBuilder inContexts(@NotNull SearchContext context) {
      return this;
    }

    /**
     * The query returned here yields no results, and the scope, language and context set on this
     * builder are dropped; the real SearchService searches the word index and passes each
     * occurrence through the mapper.
     */
    public <T> @NotNull Query<T> buildQuery(@NotNull LeafOccurrenceMapper<T> mapper) {
      return consumer -> true;
    }
  }
}
