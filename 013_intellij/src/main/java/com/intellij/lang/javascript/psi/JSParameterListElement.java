package com.intellij.lang.javascript.psi;

/** An element of a parameter list of a function. */
public interface JSParameterListElement extends JSParameterItem, JSNamedElement {
}
