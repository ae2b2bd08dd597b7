package com.intellij.lang.javascript.psi.types;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type given by name, resolved to its declarations on demand.
 */
public interface JSResolvableType extends JSType {
  @NotNull
  JSResolvedTypeInfo resolveType();

  /** The elements the name resolves to. */
  default @NotNull Collection<PsiElement> getDeclarations() {
    return new ArrayList<>(resolveType().getDeclarations());
  }
}
