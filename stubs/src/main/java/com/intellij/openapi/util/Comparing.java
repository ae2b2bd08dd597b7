// Stand-in for the host: null-safe comparisons.
package com.intellij.openapi.util;

import java.util.Objects;

/**
 * Null-safe comparisons where two nulls are equal and compare puts null first, so compare(null,
 * "a") gives -1; haveEqualElements ignores order and duplicates once sizes match.
 */
public final class Comparing {
  private Comparing() {
  }

  public static <T> boolean equal(T a, T b) {
    return Objects.equals(a, b);
  }

  public static boolean strEqual(@org.jetbrains.annotations.Nullable String s1, @org.jetbrains.annotations.Nullable String s2) {
    return java.util.Objects.equals(s1, s2);
  }

  public static boolean equal(@org.jetbrains.annotations.Nullable CharSequence s1, @org.jetbrains.annotations.Nullable CharSequence s2, boolean caseSensitive) {
    if (s1 == null || s2 == null) return s1 == s2;
    return caseSensitive ? s1.toString().equals(s2.toString()) : s1.toString().equalsIgnoreCase(s2.toString());
  }

  public static <T> boolean haveEqualElements(java.util.Collection<? extends T> a, java.util.Collection<? extends T> b) {
    if (a.size() != b.size()) return false;
    return new java.util.HashSet<T>(a).equals(new java.util.HashSet<T>(b));
  }

  public static int hashcode(@org.jetbrains.annotations.Nullable Object o) {
    return o == null ? 0 : o.hashCode();
  }

  public static boolean strEqual(@org.jetbrains.annotations.Nullable String s1, @org.jetbrains.annotations.Nullable String s2, boolean caseSensitive) {
    return equal(s1, s2, caseSensitive);
  }

  /** Orders two values, a null before any other. */
  public static <T extends Comparable<? super T>> int compare(@org.jetbrains.annotations.Nullable T a, @org.jetbrains.annotations.Nullable T b) {
    if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
    return a.compareTo(b);
  }
}
