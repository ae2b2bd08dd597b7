package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

/** A type written as a (qualified) name, with optional type arguments. */
public interface TypeScriptSingleType extends TypeScriptType {
  String getQualifiedTypeName();

  JSReferenceExpression getReferenceExpression();

  /** The same list as getTypeArguments. */
  default TypeScriptTypeArgumentList getTypeArgumentList() {
    return getTypeArguments();
  }

  @Nullable
  TypeScriptTypeArgumentList getTypeArguments();
}
