// Stand-in for the host: the Postgres-family decimal type.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class PgNumber2Domain extends Number2Domain {
  public PgNumber2Domain(@NotNull String name, @NotNull ConversionPoint point, int maxPrecision, int maxScale, boolean narrowable) {
    super(name, point, maxPrecision, maxScale, narrowable);
  }
}
