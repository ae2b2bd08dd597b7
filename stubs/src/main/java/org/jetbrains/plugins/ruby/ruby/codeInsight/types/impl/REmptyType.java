// Stand-in for the host: the empty Ruby type (no type / nil).
package org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;

public final class REmptyType implements RType {
  public static final REmptyType INSTANCE = new REmptyType();

  private REmptyType() {
  }

  @Override
  public @NotNull String toString() {
    return "REmptyType";
  }
}
