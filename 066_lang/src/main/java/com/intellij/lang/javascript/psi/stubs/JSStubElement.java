package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;

/** A node of the stub tree of a JavaScript file. */
public interface JSStubElement<T extends PsiElement> extends StubElement<T> {
}
