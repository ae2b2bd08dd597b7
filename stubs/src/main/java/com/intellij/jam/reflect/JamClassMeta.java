// Stand-in for the host: describes the model elements bound to Java classes.
package com.intellij.jam.reflect;

import com.intellij.psi.PsiClass;
import com.intellij.semantic.SemKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JamClassMeta<Jam> extends JamMemberMeta<PsiClass, Jam> {
  public JamClassMeta(@NotNull Class<Jam> jamClass) {
    this(null, jamClass, null);
  }

  public JamClassMeta(@Nullable JamMemberArchetype<? super PsiClass, ? super Jam> parent, @NotNull Class<Jam> jamClass, @Nullable SemKey<Jam> jamKey) {
    super(parent, jamClass, jamKey);
  }

  public @NotNull JamClassMeta<Jam> addAnnotation(@NotNull JamAnnotationMeta meta) {
    addAnnotationMeta(meta);
    return this;
  }

  public @NotNull JamClassMeta<Jam> addChildrenQuery(@NotNull JamChildrenQuery<?> query) {
    addChildrenQueryMeta(query);
    return this;
  }
}
