// Stand-in for the host: an AspectJ aspect declaration.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiClass;

public interface PsiAspect extends PsiClass {
}
