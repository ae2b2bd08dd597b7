package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSStatement;

/** A package statement with its qualified name and body. */
public interface JSPackageStatement extends JSStatement, JSQualifiedNamedElement {
}
