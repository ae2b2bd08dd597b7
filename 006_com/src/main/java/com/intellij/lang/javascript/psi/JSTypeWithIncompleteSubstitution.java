package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A type whose substitute() may stop early (to keep generic parameters); substituteCompletely()
 * goes all the way.
 */
public interface JSTypeWithIncompleteSubstitution extends JSType {
  /** The key the completely substituted type is cached under beside the resolved type. */
  LocalTypeKey SUBSTITUTE_COMPLETE = JSType.createLocalTypeKey("js.type.substitute.complete");

  @NotNull
  JSType substituteCompletely();
}
