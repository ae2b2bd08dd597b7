// Stand-in for the host: finds the references to an element (no index here: those in the element's own file, found by
// walking its tree).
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
    return search(parameters.getElementToSearch());
  }

  /** The references in the element's file that resolve to it. */
  public static Query<PsiReference> search(PsiElement element) {
    return consumer -> {
      com.intellij.psi.PsiFile file = element.getContainingFile();
      return file == null || process(file, element, consumer);
    };
  }

  private static boolean process(PsiElement place, PsiElement target, com.intellij.util.Processor<? super PsiReference> consumer) {
    java.util.Set<PsiReference> references = new java.util.LinkedHashSet<>(java.util.Arrays.asList(place.getReferences()));
    if (place.getReference() != null) references.add(place.getReference());
    for (PsiReference reference : references) {
      if (reference.isReferenceTo(target) && !consumer.process(reference)) return false;
    }
    for (PsiElement child : place.getChildren()) {
      if (!process(child, target, consumer)) return false;
    }
    return true;
  }

  public static Query<PsiReference> search(PsiElement element, com.intellij.psi.search.SearchScope searchScope) {
    return search(element);
  }

  public static Query<PsiReference> search(PsiElement element, com.intellij.psi.search.SearchScope searchScope, boolean ignoreAccessScope) {
    return search(element);
  }
}
