// Stand-in for the host: a numeric column type with a value range.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class NumberDomain extends SimpleDomain {
  private final double myMin;
  private final double myMax;

  public NumberDomain(@NotNull String name, @NotNull ConversionPoint point, double min, double max) {
    super(name, point, PhysicalDomainType.NUMBER);
    myMin = min;
    myMax = max;
  }

  public double getMinValue() { return myMin; }

  public double getMaxValue() { return myMax; }
}
