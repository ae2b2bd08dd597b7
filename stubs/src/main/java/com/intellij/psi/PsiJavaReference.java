// Stand-in for the host: a reference in Java code.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiJavaReference extends PsiPolyVariantReference {
  @NotNull JavaResolveResult advancedResolve(boolean incompleteCode);

  @Override
  JavaResolveResult @NotNull [] multiResolve(boolean incompleteCode);

  void processVariants(@NotNull com.intellij.psi.scope.PsiScopeProcessor processor);
}
