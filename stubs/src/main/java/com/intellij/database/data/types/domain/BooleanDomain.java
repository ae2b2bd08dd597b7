// Stand-in for the host: a boolean column type.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class BooleanDomain extends SimpleDomain {
  public BooleanDomain(@NotNull String name, @NotNull ConversionPoint point) {
    super(name, point, PhysicalDomainType.BOOLEAN);
  }
}
