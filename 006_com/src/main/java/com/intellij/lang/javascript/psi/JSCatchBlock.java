package com.intellij.lang.javascript.psi;

/** A catch block of a try statement. */
public interface JSCatchBlock extends JSElement {
}
