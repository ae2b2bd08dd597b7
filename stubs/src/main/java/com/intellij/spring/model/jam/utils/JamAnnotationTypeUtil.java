// Stand-in for the host: finds annotation types and the annotations meta-annotated with them.
package com.intellij.spring.model.jam.utils;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class JamAnnotationTypeUtil {
  public static @NotNull JamAnnotationTypeUtil getInstance(@NotNull Module module) {
    return new JamAnnotationTypeUtil();
  }

  public @NotNull Collection<PsiClass> getAnnotationTypesWithChildren(@NotNull String annotationName) {
    return Collections.emptyList();
  }
}
