// Stand-in for the host: how a DBMS stores plain and quoted identifiers.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Casing {
  public final Case plain;
  public final Case quoted;

  private Casing(@NotNull Case plain, @NotNull Case quoted) {
    this.plain = plain;
    this.quoted = quoted;
  }

  public static @NotNull Casing create(@NotNull Case plain, @NotNull Case quoted) {
    return new Casing(plain, quoted);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Casing && ((Casing)o).plain == plain && ((Casing)o).quoted == quoted;
  }

  @Override
  public int hashCode() {
    return plain.hashCode() * 31 + quoted.hashCode();
  }
}
