package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.psi.stubs.StubElement;

/** A class, interface or other class-like declaration. */
public interface JSClass<T extends StubElement> extends JSQualifiedNamedElement {
}
