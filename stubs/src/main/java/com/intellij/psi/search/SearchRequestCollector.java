// Stand-in for the host: collects the word searches that a reference search asks for.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestCollector {
  /** One requested word search. */
  public static final class WordRequest {
    public final String word;
    public final SearchScope scope;
    public final short searchContext;
    public final boolean caseSensitive;
    public final PsiElement searchTarget;

    WordRequest(String word, SearchScope scope, short searchContext, boolean caseSensitive, PsiElement searchTarget) {
      this.word = word;
      this.scope = scope;
      this.searchContext = searchContext;
      this.caseSensitive = caseSensitive;
      this.searchTarget = searchTarget;
    }
  }

  private final List<WordRequest> myRequests = new ArrayList<>();

  /**
   * This only records the request here; unlike IntelliJ, nothing runs the queued word searches.
   */
  public void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext, boolean caseSensitive, @NotNull PsiElement searchTarget) {
    myRequests.add(new WordRequest(word, searchScope, searchContext, caseSensitive, searchTarget));
  }

  public @NotNull List<WordRequest> getWordRequests() {
    return myRequests;
  }
}
