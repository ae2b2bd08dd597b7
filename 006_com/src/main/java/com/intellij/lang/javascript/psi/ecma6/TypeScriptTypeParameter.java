package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;

/** A type parameter of a generic declaration: its name, constraint and default. */
public interface TypeScriptTypeParameter extends JSNamedElement, TypeScriptGenericOrMappedTypeParameter {
  TypeScriptTypeParameter[] EMPTY_ARRAY = new TypeScriptTypeParameter[0];

  TypeScriptType getTypeConstraint();

  TypeScriptType getDefault();

  JSTypeSubstitutor.JSTypeGenericId getGenericId();
}
