package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type given by name, resolved to its declarations on demand.
 */
public interface JSResolvableType extends JSType {
  @NotNull
  JSResolvedTypeInfo resolveType();
}
