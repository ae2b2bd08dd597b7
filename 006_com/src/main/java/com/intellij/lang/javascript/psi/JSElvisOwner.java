package com.intellij.lang.javascript.psi;

/**
 * An access that may be optional: a?.b, a?.[i], f?.().
 */
public interface JSElvisOwner extends JSElement {
  /** Whether this access itself is written with ?. (the token among its children, where the parser puts it). */
  default boolean isElvis() {
    return getNode().findChildByType(com.intellij.lang.javascript.JSTokenTypes.ELVIS) != null;
  }
}
