/*
 * Routes both deprecated entry points of JSModuleReferenceContributor into one abstract
 * getReferences, so a subclass implements a single method and learns only from a boolean whether
 * the caller wants CommonJS module references or all references. The two public methods are final,
 * so subclasses cannot bypass this routing.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated(forRemoval = true)
public abstract class JSBaseModuleReferenceContributor implements JSModuleReferenceContributor {

  @Override
  @Deprecated
  public final PsiReference @NotNull [] getCommonJSModuleReferences(@NotNull String unquotedEscapedText,
                                                                    @NotNull PsiElement host,
                                                                    int absoluteOffset,
                                                                    @Nullable PsiReferenceProvider providerForAbsolutePaths) {
    // Passing true marks the request as CommonJS-only; every other argument passes through
    // unchanged.
    final PsiReference[] references = getReferences(unquotedEscapedText, host, absoluteOffset, providerForAbsolutePaths, true);
    return references;
  }

  @Override
  @Deprecated
  public final PsiReference @NotNull [] getAllReferences(@NotNull String unquotedEscapedText,
                                                         @NotNull PsiElement host,
                                                         int absoluteOffset,
                                                         @Nullable PsiReferenceProvider providerForAbsolutePaths) {
    // Same arguments as the CommonJS path, but with the flag false, asking for every kind of
    // module reference.
    final PsiReference[] references = getReferences(unquotedEscapedText, host, absoluteOffset, providerForAbsolutePaths, false);
    return references;
  }

  /**
   * Single hook for subclasses; forCommonJS is the only input that tells the two public entry
   * points apart.
   */
  @Deprecated
  protected abstract PsiReference @NotNull [] getReferences(@NotNull String unquotedEscapedText,
                                                     @NotNull PsiElement host,
                                                     int absoluteOffset,
                                                     @Nullable PsiReferenceProvider providerForAbsolutePaths,
                                                     boolean forCommonJS);

  @Deprecated
  protected static boolean isSoft(final @NotNull PsiElement host, final @NotNull String modulePath, final boolean isCommonJS) {
    // Ignores all three arguments, so every module path is reported as not soft.
    return false;
  }
}
