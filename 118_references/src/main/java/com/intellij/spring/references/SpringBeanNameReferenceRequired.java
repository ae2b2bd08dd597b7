package com.intellij.spring.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A bean name reference that must resolve: it also keeps the expected bean type. The callers pass
 * the element, range and factory flag once for this reference and once for the bean reference it
 * builds on, with the class of the expected type.
 */
public class SpringBeanNameReferenceRequired extends SpringBeanReference {
  @Nullable private final PsiClassType myRequiredType;

  public SpringBeanNameReferenceRequired(@NotNull PsiElement element, @NotNull TextRange range,
                                         @Nullable PsiClassType requiredType, boolean factoryBeanRef,
                                         @NotNull PsiElement referenceElement, @NotNull TextRange referenceRange,
                                         @Nullable PsiClass requiredClass, boolean referenceFactoryBeanRef) {
    super(referenceElement, referenceRange, requiredClass, referenceFactoryBeanRef);
    myRequiredType = requiredType;
  }

  @Nullable
  public PsiClassType getRequiredType() {
    return myRequiredType;
  }
}
