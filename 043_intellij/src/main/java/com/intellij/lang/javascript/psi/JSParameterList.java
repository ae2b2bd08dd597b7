package com.intellij.lang.javascript.psi;

/** The parameter list of a function. */
public interface JSParameterList extends JSElement {
  JSParameter[] getParameters();
}
