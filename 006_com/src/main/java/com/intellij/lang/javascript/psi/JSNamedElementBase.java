package com.intellij.lang.javascript.psi;

/** A JavaScript element that declares a name, which may be written as a computed [expression]. */
public interface JSNamedElementBase extends JSPsiElementBase {
}
