package com.intellij.lang.javascript.psi;

/** A property of an object literal. */
public interface JSProperty extends JSNamedElement {
}
