// Stand-in for the host: maps between a host element's text and the text injected into it.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public abstract class LiteralTextEscaper<T extends PsiLanguageInjectionHost> {
  protected final T myHost;

  protected LiteralTextEscaper(@NotNull T host) {
    myHost = host;
  }

  /** Host text and injected text are the same, character for character. */
  public static @NotNull <T extends PsiLanguageInjectionHost> LiteralTextEscaper<T> createSimple(@NotNull T element) {
    return new LiteralTextEscaper<T>(element) { };
  }
}
