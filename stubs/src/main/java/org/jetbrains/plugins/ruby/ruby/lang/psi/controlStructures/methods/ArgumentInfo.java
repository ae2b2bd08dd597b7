// Stand-in for the host: a parameter of a Ruby method or block: its name and kind.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArgumentInfo {
  /** simple a, optional a = 1, *rest, **options, &block, required keyword k:, optional keyword k: 1. */
  public enum Type {
    SIMPLE, PREDEFINED, ARRAY, HASH, BLOCK, KEYREQ, NAMED;

    /** A required or optional positional parameter (not *rest). */
    public boolean isPositional() {
      return this == SIMPLE || this == PREDEFINED;
    }
  }

  private final String myName;
  private final Type myType;

  public ArgumentInfo(@Nullable String name, @NotNull Type type) {
    myName = name;
    myType = type;
  }

  public @Nullable String getName() {
    return myName;
  }

  public @NotNull Type getType() {
    return myType;
  }
}
