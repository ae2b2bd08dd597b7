// Stand-in for the host: describes the model elements bound to a kind of Java member.
package com.intellij.jam.reflect;

import com.intellij.patterns.ElementPattern;
import com.intellij.semantic.SemKey;
import com.intellij.semantic.SemRegistrar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class JamMemberMeta<Psi, Jam> {
  private final Class<Jam> myJamClass;
  private final SemKey<Jam> myJamKey;
  private final List<JamAnnotationMeta> myAnnotations = new ArrayList<>();
  private final List<JamChildrenQuery<?>> myChildren = new ArrayList<>();

  /**
   * The parent archetype is dropped in this stub; the host uses it for the member description.
   */
  public JamMemberMeta(@Nullable JamMemberArchetype<? super Psi, ? super Jam> parent, @NotNull Class<Jam> jamClass, @Nullable SemKey<Jam> jamKey) {
    myJamClass = jamClass;
    myJamKey = jamKey;
  }

  public @Nullable SemKey<Jam> getJamKey() {
    return myJamKey;
  }

  public @NotNull List<JamAnnotationMeta> getAnnotations() {
    return myAnnotations;
  }

  protected void addAnnotationMeta(@NotNull JamAnnotationMeta meta) {
    myAnnotations.add(meta);
  }

  protected void addChildrenQueryMeta(@NotNull JamChildrenQuery<?> query) {
    myChildren.add(query);
  }

  /**
   * This body is empty in this stub, so nothing is registered; the host registers the meta with
   * the registrar for members matching the pattern.
   */
  public void register(@NotNull SemRegistrar registrar, @NotNull ElementPattern<? extends Psi> pattern) {
  }

  /** The model element of the member (the stand-in host builds none). */
  public @Nullable Jam getJamElement(@NotNull Psi member) {
    return null;
  }
}
