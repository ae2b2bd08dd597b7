// Stand-in for the host: helpers for Java annotations.
package com.intellij.codeInsight;

import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class AnnotationUtil {
  public static final int CHECK_TYPE = 8;

  private AnnotationUtil() {
  }

  /** Whether the element itself carries one of the annotations (the hierarchy is not searched here). */
  public static boolean isAnnotated(@NotNull PsiModifierListOwner listOwner, @NotNull Collection<String> annotations, int flags) {
    // The flags argument is never read here, whereas the host uses its bits (CHECK_HIERARCHY,
    // CHECK_EXTERNAL, CHECK_INFERRED, CHECK_TYPE) to widen the search beyond the element's own
    // modifier list.
    PsiModifierList list = listOwner.getModifierList();
    if (list == null) return false;
    for (String annotation : annotations) {
      if (list.findAnnotation(annotation) != null) return true;
    }
    return false;
  }

  public static boolean isAnnotated(@NotNull PsiModifierListOwner listOwner, @NotNull String annotationFqn, int flags) {
    return isAnnotated(listOwner, java.util.List.of(annotationFqn), flags);
  }

  public static @org.jetbrains.annotations.Nullable com.intellij.psi.PsiAnnotation findAnnotation(
    @org.jetbrains.annotations.Nullable PsiModifierListOwner listOwner, @NotNull String @NotNull ... annotationNames) {
    PsiModifierList list = listOwner == null ? null : listOwner.getModifierList();
    if (list == null) return null;
    for (String name : annotationNames) {
      com.intellij.psi.PsiAnnotation annotation = list.findAnnotation(name);
      if (annotation != null) return annotation;
    }
    return null;
  }



  public static @org.jetbrains.annotations.Nullable com.intellij.psi.PsiAnnotation findAnnotation(
    @org.jetbrains.annotations.Nullable PsiModifierListOwner listOwner, boolean checkHierarchy, @NotNull String @NotNull ... annotationNames) {
    // checkHierarchy is ignored in this stub; in the host, true also searches super methods and
    // superclasses.
    return findAnnotation(listOwner, annotationNames);
  }

  public static boolean isAnnotated(@NotNull PsiModifierListOwner listOwner, @NotNull String annotationFqn, boolean checkHierarchy) {
    return isAnnotated(listOwner, java.util.List.of(annotationFqn), 0);
  }

  public static boolean isAnnotated(@NotNull PsiModifierListOwner listOwner, @NotNull Collection<String> annotations) {
    return isAnnotated(listOwner, annotations, 0);
  }

  public static com.intellij.psi.PsiAnnotation @NotNull [] findAnnotations(@org.jetbrains.annotations.Nullable PsiModifierListOwner listOwner,
                                                                         @NotNull Collection<String> annotationNames) {
    java.util.List<com.intellij.psi.PsiAnnotation> result = new java.util.ArrayList<>();
    PsiModifierList list = listOwner == null ? null : listOwner.getModifierList();
    if (list != null) {
      for (String name : annotationNames) {
        com.intellij.psi.PsiAnnotation annotation = list.findAnnotation(name);
        if (annotation != null) result.add(annotation);
      }
    }
    return result.toArray(com.intellij.psi.PsiAnnotation.EMPTY_ARRAY);
  }
}
