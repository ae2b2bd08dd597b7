package com.intellij.lang.javascript.psi;

/** A variable declared in a function or block. */
public interface JSLocalVariable extends JSVariable {
}
