package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** One path mapping of a config: a module name pattern (with at most one {@code *}) and the paths it stands for. */
public interface JSModulePathSubstitution {
  @NotNull
  String getPattern();

  /** Whether the pattern also matches names that only start with it. */
  boolean canStartWith();

  @NotNull
  Collection<String> getMappings();

  /** The config element that declares the mapping, if any. */
  default @Nullable PsiElement getElement() {
    return null;
  }
}
