// Stand-in for the host: an identifier token of Java code.
package com.intellij.psi;

public interface PsiIdentifier extends PsiElement {
}
