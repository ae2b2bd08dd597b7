package com.intellij.lang.javascript.psi;

/** An element that may be declared constant (const, readonly). */
public interface JSConstStatusOwner extends JSElement {
  boolean isConst();
}
