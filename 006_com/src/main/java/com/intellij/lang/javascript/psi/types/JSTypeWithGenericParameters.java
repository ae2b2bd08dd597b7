package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A type that declares type parameters of its own (a mapped or conditional type).
 */
public interface JSTypeWithGenericParameters extends JSType {
  /** The ids of the type parameters this type declares. */
  @NotNull
  Collection<JSTypeSubstitutor.JSTypeGenericId> getGenericIds();
}
