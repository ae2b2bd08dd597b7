package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/** An element that may declare type parameters. */
public interface TypeScriptTypeParameterListOwner extends JSElement {
  TypeScriptTypeParameterList getTypeParameterList();

  TypeScriptTypeParameter[] getTypeParameters();
}
