// Stand-in for the host: a method an aspect introduces into another type.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiMethod;

public interface PsiInterTypeMethod extends PsiInterTypeDeclaration, PsiMethod {
}
