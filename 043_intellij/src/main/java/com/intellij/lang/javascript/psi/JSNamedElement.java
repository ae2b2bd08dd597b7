package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiNamedElement;

/** An element that declares a name. */
public interface JSNamedElement extends PsiNamedElement, JSElement {
}
