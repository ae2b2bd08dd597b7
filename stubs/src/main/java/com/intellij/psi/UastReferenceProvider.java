// Stand-in for the host: gives references for a UAST element (a Java or Kotlin expression).
package com.intellij.psi;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UElement;

public abstract class UastReferenceProvider {
  public abstract PsiReference @NotNull [] getReferencesByElement(@NotNull UElement element, @NotNull ProcessingContext context);
}
