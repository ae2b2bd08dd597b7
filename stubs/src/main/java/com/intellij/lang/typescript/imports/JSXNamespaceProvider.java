// Stand-in for the host: works out the JSX factory in force at a place; here none is set.
package com.intellij.lang.typescript.imports;

import com.intellij.lang.javascript.config.JSXNamespaceInfo;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class JSXNamespaceProvider {
  public static @NotNull JSXNamespaceInfo getDefaultNamespace(@NotNull PsiElement scope) {
    return new JSXNamespaceInfo(null, null);
  }
}
