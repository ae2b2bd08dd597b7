// Stand-in for the host: a pair of values.
package com.intellij.openapi.util;

/**
 * Equality and hash cover both values, null-safely, so a Couple equals any Pair holding the same
 * two values.
 */
public class Pair<A, B> {
  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> create(A first, B second) {
    return new Pair<>(first, second);
  }

  public static <A, B> Pair<A, B> pair(A first, B second) {
    return new Pair<>(first, second);
  }

  public final A getFirst() {
    return first;
  }

  public final B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair && java.util.Objects.equals(first, ((Pair<?, ?>)o).first) && java.util.Objects.equals(second, ((Pair<?, ?>)o).second);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "<" + first + "," + second + ">";
  }

  public static <T> T getFirst(@org.jetbrains.annotations.Nullable Pair<T, ?> pair) {
    return pair == null ? null : pair.first;
  }
}
