// Stand-in for the host: the target-type part of an AspectJ inter-type declaration (the "Foo" of "Foo.bar()").
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface PsiInterTypeReference extends PsiElement {
  @Nullable PsiClass getReferencedClass();
}
