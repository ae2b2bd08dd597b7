package com.intellij.lang.javascript.psi;

/** The parameter list of a function. */
public interface JSParameterList extends JSElement {
  JSParameter[] getParameters();

  /** The parameters a call passes its arguments to, in order. */
  default JSParameterItem[] getCallParameters() {
    return getParameters();
  }

  /** The parameters as the list holds them. */
  default JSParameter[] getParameters_2() {
    return getParameters();
  }
}
