package com.intellij.lang.javascript.psi;

/** An element whose comments may suppress inspections inside it. */
public interface JSSuppressionHolder extends JSElement {
}
