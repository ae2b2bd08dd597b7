// Stand-in for the host: the CDI plug-in's helpers (no module has CDI here).
package com.intellij.cdi.utils;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTypesUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CdiCommonUtils {
  public static boolean isCdiInstalled(@Nullable Module module) {
    return false;
  }

  public static boolean isCdiInstalled(@Nullable Module module, @NotNull CdiVersion version) {
    return false;
  }

  public static PsiAnnotation @NotNull [] getQualifierAnnotations(@NotNull PsiModifierListOwner owner) {
    return PsiAnnotation.EMPTY_ARRAY;
  }

  public static @NotNull Collection<PsiClass> getQualifierClasses(@NotNull Module module) {
    return Collections.emptyList();
  }

  public static @NotNull Collection<PsiClass> getQualifierClasses(@NotNull PsiModifierListOwner owner) {
    return Collections.emptyList();
  }

  /** The class a type stands for. */
  public static @Nullable PsiClass getOriginalPsiClass(@Nullable PsiType type, @NotNull Module module) {
    return PsiTypesUtil.getPsiClass(type);
  }

  public static @NotNull List<PsiMethod> getObservesMethods(@NotNull PsiClass psiClass) {
    return Collections.emptyList();
  }

  public static @NotNull List<PsiMethod> getDisposerMethods(@NotNull PsiClass psiClass) {
    return Collections.emptyList();
  }

  public static @NotNull List<PsiMethod> getProducerMethods(@NotNull PsiClass psiClass, boolean checkHierarchy) {
    return Collections.emptyList();
  }

  public static @NotNull List<PsiField> getProducerFields(@NotNull PsiClass psiClass, boolean checkHierarchy) {
    return Collections.emptyList();
  }

  public static @NotNull Collection<String> collectCdiBeansAnnotations(@NotNull Module module) {
    return new ArrayList<>();
  }

  public static @NotNull Collection<PsiPackage> getVetoedPackages(@NotNull Module module) {
    return Collections.emptyList();
  }

  public static boolean isAlternativeAnnotated(@Nullable PsiMember member) {
    return false;
  }

  public static boolean isClassContainsCdiAnnotations(@NotNull PsiClass psiClass, @NotNull Module module) {
    return false;
  }
}
