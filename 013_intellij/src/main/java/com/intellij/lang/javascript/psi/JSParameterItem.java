package com.intellij.lang.javascript.psi;

/** A parameter of a function, declared in the source or implied by it. */
public interface JSParameterItem {
  String getName();

  boolean isRest();

  boolean isOptional();
}
