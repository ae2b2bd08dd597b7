// Stand-in for the host: a binary type with a "max" form beyond its declared-length cap.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class BinaryMaxDomain extends BinaryDomain {
  private final long myDeclaredMax;

  public BinaryMaxDomain(@NotNull String name, @NotNull ConversionPoint point, long max, long declaredMax, long defaultLength) {
    super(name, point, max, defaultLength, true);
    myDeclaredMax = declaredMax;
  }

  public long getDeclaredMax() { return myDeclaredMax; }
}
