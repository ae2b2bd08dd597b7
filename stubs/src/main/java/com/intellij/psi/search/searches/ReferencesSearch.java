// Stand-in for the host: finds the references to an element (no index here: none are found).
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

public class ReferencesSearch {
  public static class SearchParameters {
    private final PsiElement myElement;
    private final com.intellij.psi.search.SearchScope myScope;

    public SearchParameters(PsiElement element, com.intellij.psi.search.SearchScope scope, boolean ignoreAccessScope) {
      myElement = element;
      myScope = scope;
    }

    public PsiElement getElementToSearch() {
      return myElement;
    }

    /** The scope asked for (no narrowing by the element's use scope here). */
    public com.intellij.psi.search.SearchScope getEffectiveSearchScope() {
      return myScope;
    }
  }

  public static Query<PsiReference> search(SearchParameters parameters) {
    return consumer -> true;
  }

  public static Query<PsiReference> search(PsiElement element) {
    return consumer -> true;
  }

  public static Query<PsiReference> search(PsiElement element, com.intellij.psi.search.SearchScope searchScope) {
    return consumer -> true;
  }

  public static Query<PsiReference> search(PsiElement element, com.intellij.psi.search.SearchScope searchScope, boolean ignoreAccessScope) {
    return consumer -> true;
  }
}
