// Stand-in for the host: how well one domain takes the values of another; lower sorts first.
package com.intellij.database.data.types.domain;

import org.jetbrains.annotations.NotNull;

public final class Compatibility implements Comparable<Compatibility> {
  private static final Compatibility FULL = new Compatibility(0);
  private static final Compatibility LOSSY = new Compatibility(1);
  private static final Compatibility NONE = new Compatibility(2);

  private final int myRank;

  private Compatibility(int rank) {
    myRank = rank;
  }

  public static @NotNull Compatibility full(@NotNull Cardinality cardinality, Object fromType, Object toType) {
    return FULL;
  }

  public static @NotNull Compatibility compatibleLossy(@NotNull Cardinality cardinality, Object fromType, Object toType) {
    return LOSSY;
  }

  public static @NotNull Compatibility uncompatible() {
    return NONE;
  }

  public boolean isFull() {
    return this == FULL;
  }

  public boolean isCompatible() {
    return this != NONE;
  }

  @Override
  public int compareTo(@NotNull Compatibility o) {
    return Integer.compare(myRank, o.myRank);
  }
}
