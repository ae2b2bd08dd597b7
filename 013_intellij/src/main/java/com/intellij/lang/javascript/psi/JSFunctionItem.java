package com.intellij.lang.javascript.psi;

/** A function, declared in the source or implied by it. */
public interface JSFunctionItem extends JSPsiElementBase {
  boolean isGetProperty();

  boolean isSetProperty();
}
