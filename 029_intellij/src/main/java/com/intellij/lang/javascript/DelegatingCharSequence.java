package com.intellij.lang.javascript;

import org.jetbrains.annotations.NotNull;

/**
 * Another char sequence, read through: it records the highest index read, so a caller can tell
 * whether a scan of it stopped before its end.
 */
public final class DelegatingCharSequence implements CharSequence {
  private final CharSequence myDelegate;
  private int myMaxAccessedIndex = -1;

  public DelegatingCharSequence(@NotNull CharSequence delegate) {
    myDelegate = delegate;
  }

  /** -1 while nothing was read. */
  public int getMaxAccessedIndex() {
    return myMaxAccessedIndex;
  }

  @Override
  public int length() {
    return myDelegate.length();
  }

  @Override
  public char charAt(int index) {
    myMaxAccessedIndex = Math.max(myMaxAccessedIndex, index);
    return myDelegate.charAt(index);
  }

  @Override
  public @NotNull CharSequence subSequence(int start, int end) {
    myMaxAccessedIndex = Math.max(myMaxAccessedIndex, end - 1);
    return myDelegate.subSequence(start, end);
  }

  @Override
  public @NotNull String toString() {
    myMaxAccessedIndex = Math.max(myMaxAccessedIndex, myDelegate.length() - 1);
    return myDelegate.toString();
  }
}
