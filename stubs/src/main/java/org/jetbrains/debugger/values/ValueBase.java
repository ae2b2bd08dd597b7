// Stand-in for the host: the base of a value of a given kind.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;

public abstract class ValueBase implements Value {
  private final ValueType myType;

  protected ValueBase(@NotNull ValueType type) {
    myType = type;
  }

  @Override
  public @NotNull ValueType getType() {
    return myType;
  }
}
