// Stand-in for the host: a comment in a PSI tree.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
