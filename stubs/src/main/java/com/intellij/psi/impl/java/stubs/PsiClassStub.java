// Stand-in for the host: the stub of a Java class.
package com.intellij.psi.impl.java.stubs;

import com.intellij.psi.PsiClass;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.Nullable;

public interface PsiClassStub<T extends PsiClass> extends StubElement<T> {
  @Nullable String getQualifiedName();
}
