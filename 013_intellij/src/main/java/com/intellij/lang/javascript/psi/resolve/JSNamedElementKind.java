package com.intellij.lang.javascript.psi.resolve;

/**
 * The kind of a named JavaScript element (as a removal fix names it). The tree's callers only pass
 * kinds through; none names a constant yet.
 */
public enum JSNamedElementKind {
}
