package com.intellij.lang.javascript.psi;

/**
 * The rest element `...r` of an array destructuring pattern.
 */
public interface JSDestructuringArrayRestElement extends JSElement {
}
