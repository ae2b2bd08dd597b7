// Stand-in for the host: the package statement of a Java file.
package com.intellij.psi;

public interface PsiPackageStatement extends PsiElement {
}
