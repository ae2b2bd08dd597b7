package com.intellij.lang.javascript.psi;

/** The arguments of a call: (a, b). */
public interface JSArgumentList extends JSElement {
  JSExpression[] getArguments();
}
