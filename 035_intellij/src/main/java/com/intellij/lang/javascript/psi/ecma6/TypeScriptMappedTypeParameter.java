package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
/** The key parameter of a mapped type: [K in T]. */
public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter {

  @Nullable
  TypeScriptType getTypeElement();

  /** The constraint type, the T of [K in T]. */
  @Nullable
  default JSTypeDeclaration getTypeElement_2() {
    return getTypeElement();
  }

  /** The constraint of a mapped-type key is its first type element, the T of [K in T]. */
  @Override
  default TypeScriptType getTypeConstraint() {
    return getTypeElement();
  }
}
