package com.intellij.lang.aspectj.psi.stub;

import com.intellij.lang.aspectj.psi.PsiInterTypeClass;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of an inter-type class: its short name and the short name of the class it goes into.
 */
public interface PsiInterTypeClassStub extends StubElement<PsiInterTypeClass> {
  @Nullable
  String getName();

  @Nullable
  String getClassName();
}
