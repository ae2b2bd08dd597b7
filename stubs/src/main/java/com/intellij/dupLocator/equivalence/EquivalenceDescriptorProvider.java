// Stand-in for the host: a language's descriptions of how its elements compare in the duplicate finder.
package com.intellij.dupLocator.equivalence;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EquivalenceDescriptorProvider {
  public abstract boolean isMyContext(@NotNull PsiElement context);

  public abstract @Nullable EquivalenceDescriptor buildDescriptor(@NotNull PsiElement element);
}
