package com.intellij.lang.javascript.psi;

/**
 * An access that may be optional: a?.b, a?.[i], f?.().
 */
public interface JSElvisOwner extends JSElement {
  /** Whether this access itself is written with ?. */
  boolean isElvis();
}
