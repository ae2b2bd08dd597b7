package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ES6ImportExportSpecifier extends JSPsiReferenceElement, ES6ImportExportDeclarationPart {
  /**
   * May be null, so check before walking up to the declaration.
   */
  @Nullable
  ES6ImportExportDeclaration getDeclaration();

  /**
   * Resolves reference over alias id part.
   */
  @NotNull
  ResolveResult[] resolveOverAliases();

  /** As {@link #resolveOverAliases()}, in a walk that keeps the elements it has visited; the same by default. */
  @NotNull
  default ResolveResult[] resolveOverAliases(@Nullable java.util.Set<com.intellij.psi.PsiElement> visited) {
    return resolveOverAliases();
  }

  @Nullable
  ES6ImportExportSpecifierAlias getAlias();

  /**
   * Callers read this as a flag and get no specifier detail from it.
   */
  boolean isDefault();

  /** The name the specifier declares in its module: the alias's name, else the referenced name. */
  @Nullable
  String getDeclaredName();
}
