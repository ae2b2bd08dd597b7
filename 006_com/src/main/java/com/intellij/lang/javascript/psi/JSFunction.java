package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

/** A function declaration or expression, method, getter or setter. */
public interface JSFunction extends JSQualifiedNamedElement {
}
