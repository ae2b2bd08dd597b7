// Stand-in for the host: a stub index keyed by strings (extension point stubIndex).
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class StringStubIndexExtension<Psi extends PsiElement> {
  public abstract @NotNull StubIndexKey<String, Psi> getKey();

  public int getVersion() {
    return 0;
  }
}
