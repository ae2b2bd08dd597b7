package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSFunction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptFunction extends JSFunction, TypeScriptTypeParameterListOwner {
  boolean isOverloadDeclaration();

  /**
   * Annotated not-null, so callers can iterate without a null check.
   */
  @NotNull
  List<TypeScriptFunction> getOverloadDeclarations();

  boolean isOverloadImplementation();

  TypeScriptFunction[] EMPTY = new TypeScriptFunction[0];

  /** The type given to this by a "this" parameter, or null. */
  @Nullable
  JSType getExplicitThisType();

  /** The next overload declaration or the implementation, or null for the last one. */
  @Nullable
  TypeScriptFunction getNextOverloadOrImplementation();

  JSParameterListElement @NotNull [] getParameters();

  boolean hasOverloadDeclarations();
}
