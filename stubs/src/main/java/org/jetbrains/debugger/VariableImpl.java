// Stand-in for the host: a variable with a name and a value.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.values.Value;

public class VariableImpl implements Variable {
  private final String myName;
  private final Value myValue;

  public VariableImpl(@NotNull String name, @Nullable Value value, @Nullable Object valueModifier) {
    myName = name;
    myValue = value;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable Value getValue() {
    return myValue;
  }
}
