package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

/** The base of named JavaScript elements, declared in the source or implied by it. */
public interface JSPsiElementBase extends PsiNamedElement {
}
