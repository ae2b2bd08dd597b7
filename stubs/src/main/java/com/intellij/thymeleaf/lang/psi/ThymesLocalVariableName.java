// Stand-in for the host: the name part of a Thymeleaf local variable declaration.
package com.intellij.thymeleaf.lang.psi;

import com.intellij.psi.PsiElement;

public interface ThymesLocalVariableName extends PsiElement {
}
