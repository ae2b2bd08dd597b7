// Stand-in for the host: finds the model elements of a member's children (methods, parameters).
package com.intellij.jam.reflect;

import com.intellij.psi.PsiElementRef;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public abstract class JamChildrenQuery<Jam> {
  public static <T> @NotNull JamChildrenQuery<T> annotatedMethods(@NotNull JamAnnotationMeta annotationMeta, @NotNull JamMemberMeta<?, T> meta) {
    return new JamChildrenQuery<T>() { };
  }

  public static <T> @NotNull JamChildrenQuery<T> annotatedParameters(@NotNull JamAnnotationMeta annotationMeta, @NotNull Class<T> jamClass) {
    return new JamChildrenQuery<T>() { };
  }

  public @NotNull List<Jam> findChildren(@NotNull PsiElementRef<?> parent) {
    // This is always empty in this stub, whatever the parent, while the host returns the matching
    // children's model elements.
    return Collections.emptyList();
  }
}
