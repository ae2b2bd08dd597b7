// Stand-in for the host: a closed range of comparable values.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class Range<T extends Comparable<? super T>> {
  private final T myFrom;
  private final T myTo;

  public Range(@NotNull T from, @NotNull T to) {
    myFrom = from;
    myTo = to;
  }

  public @NotNull T getFrom() {
    return myFrom;
  }

  public @NotNull T getTo() {
    return myTo;
  }

  /** Whether the value lies between from and to, both included. */
  public boolean isWithin(@NotNull T value) {
    return myFrom.compareTo(value) <= 0 && value.compareTo(myTo) <= 0;
  }
}
