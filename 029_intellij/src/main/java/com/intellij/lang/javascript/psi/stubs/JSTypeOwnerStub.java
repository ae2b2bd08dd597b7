package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;

/** The stub of an element whose type it keeps. */
public interface JSTypeOwnerStub<T extends PsiElement> extends JSStubElement<T> {
}
