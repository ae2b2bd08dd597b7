// Stand-in for the host: a dotted product version, compared part by part.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
  private final int[] myParts;

  private Version(int @NotNull [] parts) {
    myParts = parts;
  }

  public static @NotNull Version of(int @NotNull ... parts) {
    return new Version(parts.clone());
  }

  public static @NotNull Version of(@Nullable String text) {
    if (text == null) return new Version(new int[0]);
    String[] items = text.trim().split("\\.");
    int[] parts = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      String digits = items[i].replaceAll("\\D.*$", "");
      parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
    return new Version(parts);
  }

  public int get(int index) {
    return index < myParts.length ? myParts[index] : 0;
  }

  public boolean isOrGreater(int @NotNull ... parts) {
    return compareTo(new Version(parts)) >= 0;
  }

  public boolean isOrGreater(@NotNull Version other) {
    return compareTo(other) >= 0;
  }

  public boolean less(int @NotNull ... parts) {
    return compareTo(new Version(parts)) < 0;
  }

  @Override
  public int compareTo(@NotNull Version o) {
    for (int i = 0, n = Math.max(myParts.length, o.myParts.length); i < n; i++) {
      int c = Integer.compare(get(i), o.get(i));
      if (c != 0) return c;
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version)o) == 0;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(myParts);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int part : myParts) {
      if (sb.length() > 0) sb.append('.');
      sb.append(part);
    }
    return sb.toString();
  }
}
