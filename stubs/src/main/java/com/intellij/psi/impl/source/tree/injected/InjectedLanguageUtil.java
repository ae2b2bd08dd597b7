// Stand-in for the host: helpers for code of one language injected into another's text.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.Nullable;

public final class InjectedLanguageUtil {
  private InjectedLanguageUtil() {
  }

  /** The host literal that carries the injected fragment holding the element; the stand-in host injects nothing. */
  public static @Nullable PsiLanguageInjectionHost findInjectionHost(@Nullable PsiElement element) {
    return null;
  }
}
