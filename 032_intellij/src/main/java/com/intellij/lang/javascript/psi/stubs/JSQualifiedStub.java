package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;

/** The stub of an element with a qualified name. */
public interface JSQualifiedStub<T extends PsiElement> extends StubElement<T> {
}
