// Stand-in for the host: an AspectJ inter-type declaration (a member an aspect introduces into another type).
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface PsiInterTypeDeclaration extends PsiElement {
  @NotNull PsiInterTypeReference getInterTypeReference();
}
