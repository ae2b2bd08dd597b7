package com.intellij.lang.javascript.psi;

/** A variable, constant, field or parameter (members in {@link JSFieldVariable}). */
public interface JSVariable extends JSFieldVariable {
}
