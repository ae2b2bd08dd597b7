// Stand-in for the host: a nested class an aspect introduces into another type.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiClass;

public interface PsiInterTypeClass extends PsiClass {
}
