// Stand-in for the host: describes one annotation and its attributes (the stand-in host reads no annotation values).
package com.intellij.jam.reflect;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.semantic.SemKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class JamAnnotationMeta {
  private final String myAnnoName;
  private final List<JamAttributeMeta<?>> myAttributes = new ArrayList<>();

  public JamAnnotationMeta(@NotNull String annoName) {
    myAnnoName = annoName;
  }

  public JamAnnotationMeta(@NotNull String annoName, @Nullable JamAnnotationArchetype archetype) {
    this(annoName);
  }

  /**
   * Both the archetype and the meta key are dropped in this stub, so it keeps only the name; the
   * host keeps them for the meta.
   */
  public JamAnnotationMeta(@NotNull String annoName, @Nullable JamAnnotationArchetype archetype, @Nullable SemKey<JamAnnotationMeta> metaKey) {
    this(annoName);
  }

  public @NotNull String getAnnoName() {
    return myAnnoName;
  }

  public @NotNull JamAnnotationMeta addAttribute(@NotNull JamAttributeMeta<?> attributeMeta) {
    myAttributes.add(attributeMeta);
    return this;
  }

  public @NotNull List<JamAttributeMeta<?>> getAttributes() {
    return myAttributes;
  }

  public @Nullable PsiAnnotation getAnnotation(@Nullable PsiModifierListOwner owner) {
    PsiModifierList list = owner == null ? null : owner.getModifierList();
    return list == null ? null : list.findAnnotation(myAnnoName);
  }

  public <T> @Nullable T getAttribute(@Nullable PsiModifierListOwner owner, @NotNull JamAttributeMeta<T> meta) {
    // This is always null in this stub, for any owner, unlike the host, which reads the attribute
    // from the owner's annotation.
    return null;
  }
}
