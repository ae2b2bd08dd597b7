// Stand-in for the host: a decimal type with precision and scale.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class Number2Domain extends NumberDomain {
  private final int myMaxPrecision;
  private final int myMaxScale;
  private final boolean myNarrowable;

  public Number2Domain(@NotNull String name, @NotNull ConversionPoint point, int maxPrecision, int maxScale, boolean narrowable) {
    super(name, point, -Double.MAX_VALUE, Double.MAX_VALUE);
    myMaxPrecision = maxPrecision;
    myMaxScale = maxScale;
    myNarrowable = narrowable;
  }

  public int getMaxPrecision() { return myMaxPrecision; }

  public boolean isNarrowable() { return myNarrowable; }
}
