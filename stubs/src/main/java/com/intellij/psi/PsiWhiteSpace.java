// Stand-in for the host: a whitespace leaf of the PSI.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
