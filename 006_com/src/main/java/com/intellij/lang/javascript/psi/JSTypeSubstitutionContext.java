package com.intellij.lang.javascript.psi;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * What a type's substitution knows: the generic arguments given to the declaration being expanded,
 * and values stored under keys along the way.
 */
public interface JSTypeSubstitutionContext {
  /** Substitutes a type nested in the one being substituted; the nested type gets no generic arguments of its own. */
  @Nullable
  JSType substituteNested(@NotNull JSType type);

  /** The generic arguments given to the declaration being expanded. */
  @NotNull
  List<JSType> getGenerics();

  /** This context with the given generic arguments instead. */
  @NotNull
  JSTypeSubstitutionContext withGenerics(@NotNull List<JSType> generics);

  <T> @Nullable T get(@NotNull Key<T> key);
}
