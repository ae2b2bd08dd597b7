// Stand-in for the host: an AspectJ "declare @type" inter-type annotation.
package com.intellij.lang.aspectj.psi;

import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.Nullable;

public interface PsiInterTypeTypeAnnotation extends PsiInterTypeAnnotation {
  /** The one type the pointcut names, if it names a single type. */
  @Nullable PsiClass getSingleType();
}
