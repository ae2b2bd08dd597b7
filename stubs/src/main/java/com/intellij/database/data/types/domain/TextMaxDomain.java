// Stand-in for the host: a character type with a "max" form beyond its declared-length cap.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class TextMaxDomain extends TextDomain {
  private final long myDeclaredMax;

  public TextMaxDomain(@NotNull String name, @NotNull ConversionPoint point, long max, long declaredMax, long defaultLength) {
    super(name, point, max, defaultLength, true);
    myDeclaredMax = declaredMax;
  }

  public long getDeclaredMax() { return myDeclaredMax; }
}
