package com.intellij.lang.ruby.rbs.psi.tree;

import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/**
 * Element type of RBS nodes that are also kept in the stub tree.
 */
public abstract class RbsStubElementType<S extends StubElement<?>, P extends PsiElement> extends IStubElementType<S, P> {
  protected RbsStubElementType(@NotNull String debugName) {
    super(debugName, RbsLanguage.getInstance());
  }
}
