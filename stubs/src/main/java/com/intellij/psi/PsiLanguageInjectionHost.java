// Stand-in for the host: a PSI element (such as a string literal) that other languages can be injected into.
package com.intellij.psi;

public interface PsiLanguageInjectionHost extends PsiElement {

  interface Shred {
  }

  interface InjectedPsiVisitor {
    void visit(@org.jetbrains.annotations.NotNull PsiFile injectedPsi, @org.jetbrains.annotations.NotNull java.util.List<? extends Shred> places);
  }

  default boolean isValidHost() {
    return true;
  }

  default PsiLanguageInjectionHost updateText(@org.jetbrains.annotations.NotNull String text) {
    return this;
  }

  default @org.jetbrains.annotations.NotNull LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
    return LiteralTextEscaper.createSimple(this);
  }
}
