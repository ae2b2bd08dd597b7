// Stand-in for the host: a Java code block ({ ... }).
package com.intellij.psi;

public interface PsiCodeBlock extends PsiElement {
}
