// Stand-in for the host: a binary type with a maximum (and default) length.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class BinaryDomain extends SimpleDomain {
  private final long myMax;
  private final long myDefault;
  private final boolean myNarrowable;

  public BinaryDomain(@NotNull String name, @NotNull ConversionPoint point, long max) {
    this(name, point, max, -1, false);
  }

  public BinaryDomain(@NotNull String name, @NotNull ConversionPoint point, long max, long defaultLength, boolean narrowable) {
    this(name, point, PhysicalDomainType.BINARY, max, defaultLength, narrowable);
  }

  public BinaryDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType type,
                      long max, long defaultLength, boolean narrowable) {
    super(name, point, type);
    myMax = max;
    myDefault = defaultLength;
    myNarrowable = narrowable;
  }

  public long getMax() { return myMax; }

  public long getDefaultValue() { return myDefault; }

  public boolean isNarrowable() { return myNarrowable; }
}
