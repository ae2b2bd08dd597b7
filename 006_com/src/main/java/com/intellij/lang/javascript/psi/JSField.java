package com.intellij.lang.javascript.psi;

/** A field of a class. */
public interface JSField extends JSVariable {
}
