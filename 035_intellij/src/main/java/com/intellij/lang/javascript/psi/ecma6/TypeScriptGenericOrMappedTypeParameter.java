package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSNamedElement;

/** A type parameter of a generic declaration or of a mapped type. */
public interface TypeScriptGenericOrMappedTypeParameter extends JSNamedElement {
  TypeScriptType getTypeConstraint();

  /** The id the type system knows this parameter by. */
  @org.jetbrains.annotations.NotNull
  com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.JSTypeGenericId getGenericId();

  /** The element that declares this parameter. */
  @Nullable
  JSElement getOwner();
}
