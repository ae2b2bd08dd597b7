// Stand-in for the host: a function that a Sass extension (a gem or library) adds.
package org.jetbrains.plugins.sass.extensions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SassExtensionFunctionInfo {
  @NotNull String getName();

  @Nullable PsiElement getFunctionDeclaration();
}
