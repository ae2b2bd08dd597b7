// Stand-in for the host: finds the references to an element (no index here: none are found).
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

public class ReferencesSearch {
  public static class SearchParameters {
    public SearchParameters(PsiElement element, com.intellij.psi.search.SearchScope scope, boolean ignoreAccessScope) {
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
