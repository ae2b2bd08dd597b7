// Stand-in for the host: a temporal type with fractional-second digits.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class FractionDomain extends SimpleDomain {
  private final int myMax;
  private final int myDefault;
  private final boolean myNarrowable;

  public FractionDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType type, int max) {
    this(name, point, type, max, -1, false);
  }

  public FractionDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType type,
                        int max, int defaultValue, boolean narrowable) {
    super(name, point, type);
    myMax = max;
    myDefault = defaultValue;
    myNarrowable = narrowable;
  }

  public int getMax() { return myMax; }

  public int getDefaultValue() { return myDefault; }

  public boolean isNarrowable() { return myNarrowable; }

  public boolean shouldParametrize() { return false; }
}
