package com.intellij.lang.javascript.psi.ecma6;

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
}
