package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A type whose substitute() may stop early (to keep generic parameters); substituteCompletely()
 * goes all the way.
 */
public interface JSTypeWithIncompleteSubstitution extends JSType {
  @NotNull
  JSType substituteCompletely();
}
