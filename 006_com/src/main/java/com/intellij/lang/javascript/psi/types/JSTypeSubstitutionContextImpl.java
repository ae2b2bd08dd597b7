/*
 * Holds the generic arguments of one substitution level and nothing else. Every withGenerics call
 * builds a new level, and nested substitution starts one with no arguments. Key lookups always
 * find nothing.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A substitution context: the generic arguments of the current level. It stores no values under keys.
 */
public class JSTypeSubstitutionContextImpl implements JSTypeSubstitutionContext {
  private final List<JSType> myGenerics;

  public JSTypeSubstitutionContextImpl() {
    this(List.of());
  }

  private JSTypeSubstitutionContextImpl(@NotNull List<JSType> generics) {
    myGenerics = generics;
  }

  @Override
  public @Nullable JSType substituteNested(@NotNull JSType type) {
    // Nested types are substituted under an empty argument list, so this level's arguments do not
    // apply inside them.
    return type.substitute(withGenerics(List.of()));
  }

  @Override
  public @NotNull List<JSType> getGenerics() {
    return myGenerics;
  }

  @Override
  public @NotNull JSTypeSubstitutionContext withGenerics(@NotNull List<JSType> generics) {
    // Returns a new instance; this one keeps its own list.
    return new JSTypeSubstitutionContextImpl(generics);
  }

  @Override
  public <T> @Nullable T get(@NotNull Key<T> key) {
    // Nothing is ever stored, so every key yields null.
    return null;
  }
}
