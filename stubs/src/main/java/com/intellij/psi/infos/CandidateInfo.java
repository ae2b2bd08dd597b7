// Stand-in for the host: a resolve candidate with its substitutor.
package com.intellij.psi.infos;

import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiSubstitutor;

/**
 * Holds one resolve candidate, returning the element and substitutor given at construction.
 */
public class CandidateInfo implements JavaResolveResult {
  private final PsiElement myElement;
  private final PsiSubstitutor mySubstitutor;

  public CandidateInfo(PsiElement element, PsiSubstitutor substitutor) {
    myElement = element;
    mySubstitutor = substitutor;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  public PsiSubstitutor getSubstitutor() {
    return mySubstitutor;
  }
}
