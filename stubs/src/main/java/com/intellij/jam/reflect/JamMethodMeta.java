// Stand-in for the host: describes the model elements bound to Java methods.
package com.intellij.jam.reflect;

import com.intellij.psi.PsiMethod;
import com.intellij.semantic.SemKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JamMethodMeta<Jam> extends JamMemberMeta<PsiMethod, Jam> {
  public JamMethodMeta(@NotNull Class<Jam> jamClass) {
    this(null, jamClass, null);
  }

  public JamMethodMeta(@Nullable JamMemberArchetype<? super PsiMethod, ? super Jam> parent, @NotNull Class<Jam> jamClass, @Nullable SemKey<Jam> jamKey) {
    super(parent, jamClass, jamKey);
  }

  public @NotNull JamMethodMeta<Jam> addAnnotation(@NotNull JamAnnotationMeta meta) {
    addAnnotationMeta(meta);
    return this;
  }

  public @NotNull JamMethodMeta<Jam> addChildrenQuery(@NotNull JamChildrenQuery<?> query) {
    addChildrenQueryMeta(query);
    return this;
  }
}
