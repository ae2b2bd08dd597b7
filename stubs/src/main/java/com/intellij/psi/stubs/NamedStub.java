// Stand-in for the host: a stub that keeps the name of its element.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface NamedStub<T extends PsiElement> extends StubElement<T> {
  @Nullable String getName();
}
