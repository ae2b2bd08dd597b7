package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;

/** A package, as a resolve result for a qualified name. */
public interface JSPackage extends JSElement {
}
