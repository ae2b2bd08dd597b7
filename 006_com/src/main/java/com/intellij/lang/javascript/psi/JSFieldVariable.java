package com.intellij.lang.javascript.psi;

/** A variable or a field of a class. */
public interface JSFieldVariable extends JSVariable {
}
