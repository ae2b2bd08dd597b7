/*
 * Abstract local model rooted at a PsiClass; subclasses must accept a set of active profile names.
 */
package com.intellij.spring.contexts.model;

import com.intellij.psi.PsiClass;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class LocalAnnotationModel extends AbstractSimpleLocalModel<PsiClass> {

  public abstract void setActiveProfiles(@NotNull Set<String> profiles);

  /**
   * Empty by default, so calling it has no effect unless a subclass overrides it.
   */
  public void disableEvaluatingInnerConfigurationClasses() {
  }

}
