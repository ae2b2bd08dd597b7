// Stand-in for the host: a reference in Java code.
package com.intellij.psi;

public interface PsiJavaCodeReferenceElement extends PsiElement {
}
