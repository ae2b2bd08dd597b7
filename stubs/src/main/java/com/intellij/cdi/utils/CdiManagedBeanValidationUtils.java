// Stand-in for the host: the CDI plug-in's checks of managed bean classes.
package com.intellij.cdi.utils;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;
import org.jetbrains.annotations.NotNull;

public final class CdiManagedBeanValidationUtils {
  public static boolean isConcreteClass(@NotNull PsiClass psiClass) {
    return !psiClass.isInterface() && !psiClass.hasModifierProperty(PsiModifier.ABSTRACT);
  }

  public static boolean hasAppropriateConstructor(@NotNull PsiClass psiClass) {
    // Always true in this stub, while CDI requires a managed bean class to have a no-argument
    // constructor or one annotated @Inject.
    return true;
  }

  public static boolean isNonStaticInner(@NotNull PsiClass psiClass) {
    return psiClass.getContainingClass() != null && !psiClass.hasModifierProperty(PsiModifier.STATIC);
  }

  public static boolean isParameterizedType(@NotNull PsiClass psiClass) {
    return false;
  }

  public static boolean isDecoratorClass(@NotNull PsiClass psiClass) {
    return AnnotationUtil.isAnnotated(psiClass, "javax.decorator.Decorator", 0);
  }

  public static boolean isEjbBean(@NotNull PsiClass psiClass) {
    return false;
  }

  public static boolean isJpaEntity(@NotNull PsiClass psiClass) {
    return false;
  }
}
