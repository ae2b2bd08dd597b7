package com.intellij.lang.javascript.psi;

/** A named element of a syntax tree: a JavaScript element with a name. */
public interface JSPsiNamedElementBase extends JSPsiElementBase, JSElement {
}
