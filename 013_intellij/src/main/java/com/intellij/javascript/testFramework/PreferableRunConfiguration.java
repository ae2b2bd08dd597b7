package com.intellij.javascript.testFramework;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that can say whether, for a given place in the code, it should be offered in preference to
 * another configuration made for the same place.
 */
public interface PreferableRunConfiguration {
  boolean isPreferredOver(@NotNull RunConfiguration otherRc, @NotNull PsiElement sourceElement);
}
