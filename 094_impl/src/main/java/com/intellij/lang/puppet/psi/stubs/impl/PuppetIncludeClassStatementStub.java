package com.intellij.lang.puppet.psi.stubs.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;

/**
 * Stub of an include-class statement or expression.
 */
public interface PuppetIncludeClassStatementStub extends StubElement<PsiElement> {
}
