// Stand-in for the host: a primitive script value kept as its string form.
package org.jetbrains.debugger.values;

import org.jetbrains.annotations.NotNull;

public class PrimitiveValue extends ValueBase {
  public static final PrimitiveValue NULL = new PrimitiveValue(ValueType.NULL, "null");
  public static final PrimitiveValue UNDEFINED = new PrimitiveValue(ValueType.UNDEFINED, "undefined");

  private final String myValueString;

  public PrimitiveValue(@NotNull ValueType type, @NotNull String valueString) {
    super(type);
    myValueString = valueString;
  }

  @Override
  public @NotNull String getValueString() {
    return myValueString;
  }
}
