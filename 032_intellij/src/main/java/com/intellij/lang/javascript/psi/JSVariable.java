package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

/** A variable, constant, field or parameter. */
public interface JSVariable extends JSQualifiedNamedElement {
}
