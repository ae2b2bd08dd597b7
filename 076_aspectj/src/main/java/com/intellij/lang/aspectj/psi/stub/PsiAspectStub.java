package com.intellij.lang.aspectj.psi.stub;

import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.psi.impl.java.stubs.PsiClassStub;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of an aspect: its short and qualified names.
 */
public interface PsiAspectStub extends PsiClassStub<PsiAspect> {
  @Nullable
  String getName();
}
