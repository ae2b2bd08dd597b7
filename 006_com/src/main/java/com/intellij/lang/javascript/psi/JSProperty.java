package com.intellij.lang.javascript.psi;

/** A property of an object literal. */
public interface JSProperty extends JSNamedElement {
  /** The name the value refers to where the value is a plain reference, otherwise null. */
  @org.jetbrains.annotations.Nullable
  String getInitializerReference();
}
