// Stand-in for the host: describes the model elements bound to Java method parameters.
package com.intellij.jam.reflect;

import com.intellij.psi.PsiParameter;
import com.intellij.semantic.SemKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JamParameterMeta<Jam> extends JamMemberMeta<PsiParameter, Jam> {
  public JamParameterMeta(@NotNull Class<Jam> jamClass) {
    this(null, jamClass, null);
  }

  public JamParameterMeta(@Nullable JamMemberArchetype<? super PsiParameter, ? super Jam> parent, @NotNull Class<Jam> jamClass, @Nullable SemKey<Jam> jamKey) {
    super(parent, jamClass, jamKey);
  }

  public @NotNull JamParameterMeta<Jam> addAnnotation(@NotNull JamAnnotationMeta meta) {
    addAnnotationMeta(meta);
    return this;
  }
}
