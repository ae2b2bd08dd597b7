// Stand-in for the host: an integer column type with a value range.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class IntegerDomain extends NumberDomain {
  public IntegerDomain(@NotNull String name, @NotNull ConversionPoint point, double min, double max) {
    super(name, point, min, max);
  }
}
