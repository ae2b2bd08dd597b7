package com.intellij.lang.javascript.psi;

/** A parameter of a function. */
public interface JSParameter extends JSVariable, JSParameterListElement, JSParameterItemWithSource {
  JSParameter[] EMPTY_ARRAY = new JSParameter[0];
}
