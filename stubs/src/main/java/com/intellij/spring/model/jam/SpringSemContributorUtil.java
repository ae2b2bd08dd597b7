// Stand-in for the host: helpers that register Spring stereotype models with the semantic service.
package com.intellij.spring.model.jam;

import com.intellij.jam.reflect.JamMemberMeta;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.semantic.SemKey;
import com.intellij.semantic.SemRegistrar;
import com.intellij.semantic.SemService;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.function.Consumer;

public final class SpringSemContributorUtil {
  private SpringSemContributorUtil() {
  }

  public static <T extends JamPsiMemberSpringBean<?>> @NotNull Consumer<JamMemberMeta<PsiClass, T>> createStereotypeConsumer() {
    return meta -> { };
  }

  /**
   * In this stub the returned function gives null for every class and registerMetaComponents
   * registers nothing; the Spring plug-in builds and registers the metas.
   */
  public static <T extends JamPsiMemberSpringBean<?>> @NotNull Function<PsiClass, JamMemberMeta<PsiClass, T>> createFunction(
    @NotNull SemKey<T> semKey, @NotNull Class<T> jamClass, @NotNull Function<Module, Collection<String>> annotationsGetter,
    @NotNull Function<Pair<String, PsiClass>, T> producer, @NotNull Consumer<JamMemberMeta<PsiClass, T>> metaConsumer) {
    return psiClass -> null;
  }

  public static <T extends JamPsiMemberSpringBean<?>> void registerMetaComponents(@NotNull SemService semService, @NotNull SemRegistrar registrar,
                                                                               @NotNull ElementPattern<? extends PsiClass> pattern,
                                                                               @NotNull SemKey<JamMemberMeta<PsiClass, T>> metaKey,
                                                                               @NotNull SemKey<T> semKey,
                                                                               @NotNull Function<PsiClass, JamMemberMeta<PsiClass, T>> metaFunction) {
  }
}
