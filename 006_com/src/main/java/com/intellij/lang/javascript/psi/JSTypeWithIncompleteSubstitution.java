package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type whose substitute() may stop early (to keep generic parameters); substituteCompletely()
 * goes all the way.
 */
public interface JSTypeWithIncompleteSubstitution extends JSType {
  /** The key the completely substituted type is cached under beside the resolved type. */
  LocalTypeKey SUBSTITUTE_COMPLETE = JSType.createLocalTypeKey("js.type.substitute.complete");

  @NotNull
  JSType substituteCompletely();

  /** Substitutes any type all the way: completely where substitution may stop early, else as substitute() does; null stays null. */
  @Contract("null -> null; !null -> !null")
  static JSType substituteCompletely(@Nullable JSType type) {
    if (type instanceof JSTypeWithIncompleteSubstitution) return ((JSTypeWithIncompleteSubstitution)type).substituteCompletely();
    return type == null ? null : type.substitute();
  }
}
