// Stand-in for the host: an AspectJ inter-type annotation (declare @type/@method/...).
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiElement;

public interface PsiInterTypeAnnotation extends PsiElement {
}
