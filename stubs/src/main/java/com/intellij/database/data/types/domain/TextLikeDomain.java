// Stand-in for the host: a type whose values are edited as text.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class TextLikeDomain extends SimpleDomain {
  protected TextLikeDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType type) {
    super(name, point, type);
  }
}
