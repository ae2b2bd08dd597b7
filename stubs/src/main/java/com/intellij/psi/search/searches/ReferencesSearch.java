// Stand-in for the host: finds the references to an element (no index here: none are found).
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

public class ReferencesSearch {
  public static Query<PsiReference> search(PsiElement element) {
    return consumer -> true;
  }
}
