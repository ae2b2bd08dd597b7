package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.stubs.PsiFileStub;

/** The root stub of a JavaScript file. */
public interface JSFileStub extends PsiFileStub<JSFile> {
}
