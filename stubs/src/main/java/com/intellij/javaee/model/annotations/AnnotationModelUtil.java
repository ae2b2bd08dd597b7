// Stand-in for the host: reads annotation attribute values (reads none here).
package com.intellij.javaee.model.annotations;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class AnnotationModelUtil {
  public static @NotNull List<AnnotationGenericValue<PsiClass>> getPsiClassArrayValue(@NotNull PsiAnnotation annotation, @NotNull String attributeName) {
    return Collections.emptyList();
  }
}
