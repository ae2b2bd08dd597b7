package com.intellij.lang.javascript.psi;

/** An element that refers to another by name. */
public interface JSReferenceItem extends JSElement {
  String getReferenceName();
}
