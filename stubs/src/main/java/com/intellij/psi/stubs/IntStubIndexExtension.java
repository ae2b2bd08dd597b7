// Stand-in for the host: a stub index keyed by integers (extension point stubIndex).
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class IntStubIndexExtension<Psi extends PsiElement> {
  public abstract @NotNull StubIndexKey<Integer, Psi> getKey();

  public int getVersion() {
    return 0;
  }
}
