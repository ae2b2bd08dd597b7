// Stand-in for the host: a float type whose range depends on its declared precision (limits given by the caller).
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class Float1Domain extends SimpleDomain {
  private final Object myLimits;

  public Float1Domain(@NotNull String name, @NotNull ConversionPoint point, @NotNull Object limits) {
    super(name, point, PhysicalDomainType.NUMBER);
    myLimits = limits;
  }

  public @NotNull Object getLimits() { return myLimits; }
}
