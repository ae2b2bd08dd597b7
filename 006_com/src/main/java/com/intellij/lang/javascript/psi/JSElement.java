package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

/** An element of a JavaScript, ECMAScript or TypeScript syntax tree. */
public interface JSElement extends PsiElement {
}
