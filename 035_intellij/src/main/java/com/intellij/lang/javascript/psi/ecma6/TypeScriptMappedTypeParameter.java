package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
/** The key parameter of a mapped type: [K in T]. */
public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter {

  @Nullable
  TypeScriptType getTypeElement();

  @Nullable
  JSTypeDeclaration getTypeElement_2();
}
