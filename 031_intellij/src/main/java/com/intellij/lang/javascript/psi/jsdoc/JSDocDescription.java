package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.psi.PsiElement;

/** The free-text description part of a JSDoc comment or tag. */
public interface JSDocDescription extends PsiElement {
}
