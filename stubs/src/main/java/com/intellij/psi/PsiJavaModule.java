// Stand-in for the host: a Java module declaration.
package com.intellij.psi;

public interface PsiJavaModule extends PsiElement {
}
