package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/** The stub of a class or interface. */
public interface JSClassStub<T extends JSClass> extends JSQualifiedStub<T>, JSStubElement<T> {
}
