// Stand-in for the host: a PSI element (such as a string literal) that other languages can be injected into.
package com.intellij.psi;

public interface PsiLanguageInjectionHost extends PsiElement {
}
