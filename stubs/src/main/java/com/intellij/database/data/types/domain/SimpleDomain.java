// Stand-in for the host: a domain known by name, conversion point and storage class only.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class SimpleDomain implements Domain {
  private final String myName;
  private final ConversionPoint myPoint;
  private final PhysicalDomainType myType;

  public SimpleDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType type) {
    myName = name;
    myPoint = point;
    myType = type;
  }

  @Override
  public @NotNull String name() { return myName; }

  @Override
  public @NotNull String simpleName() { return myName; }

  @Override
  public @NotNull ConversionPoint getPoint() { return myPoint; }

  @Override
  public @NotNull PhysicalDomainType getDomainType() { return myType; }

  @Override
  public String toString() { return name(); }
}
