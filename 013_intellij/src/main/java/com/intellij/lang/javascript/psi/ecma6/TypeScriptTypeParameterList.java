package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/** The type parameters written between angle brackets after a declaration's name. */
public interface TypeScriptTypeParameterList extends JSElement {
  TypeScriptTypeParameter[] getTypeParameters();
}
