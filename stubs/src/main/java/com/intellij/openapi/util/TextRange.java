// Stand-in for the host: a range of text offsets [start, end).
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class TextRange implements Segment {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);
  private final int myStart;
  private final int myEnd;

  public TextRange(int start, int end) {
    myStart = start;
    myEnd = end;
  }

  public static TextRange create(int start, int end) {
    return new TextRange(start, end);
  }

  public static TextRange from(int offset, int length) {
    return new TextRange(offset, offset + length);
  }

  public static TextRange allOf(@NotNull String s) {
    return new TextRange(0, s.length());
  }

  public int getStartOffset() {
    return myStart;
  }

  public int getEndOffset() {
    return myEnd;
  }

  public int getLength() {
    return myEnd - myStart;
  }

  public boolean isEmpty() {
    return myStart >= myEnd;
  }

  /** {@code original} with this range replaced by {@code replacement}. */
  public @NotNull String replace(@NotNull String original, @NotNull String replacement) {
    return original.substring(0, getStartOffset()) + replacement + original.substring(getEndOffset());
  }

  public @NotNull String substring(@NotNull String s) {
    return s.substring(myStart, myEnd);
  }

  public @NotNull TextRange shiftRight(int delta) {
    return new TextRange(myStart + delta, myEnd + delta);
  }

  /** Whether the range and the one from start to end overlap or touch. */
  public boolean intersects(int startOffset, int endOffset) {
    return Math.max(myStart, startOffset) <= Math.min(myEnd, endOffset);
  }

  /** Whether the two ranges overlap or touch. */
  public boolean intersects(@NotNull TextRange range) {
    return intersects(range.myStart, range.myEnd);
  }

  /** Whether the two ranges share at least one character. */
  public boolean intersectsStrict(@NotNull TextRange range) {
    return Math.max(myStart, range.myStart) < Math.min(myEnd, range.myEnd);
  }

  /** The part both ranges share, or null when they do not meet. */
  public @org.jetbrains.annotations.Nullable TextRange intersection(@NotNull TextRange range) {
    int start = Math.max(myStart, range.myStart);
    int end = Math.min(myEnd, range.myEnd);
    return start <= end ? new TextRange(start, end) : null;
  }

  public boolean contains(int offset) {
    return myStart <= offset && offset < myEnd;
  }

  public boolean contains(@NotNull TextRange range) {
    return myStart <= range.myStart && range.myEnd <= myEnd;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && ((TextRange)o).myStart == myStart && ((TextRange)o).myEnd == myEnd;
  }

  @Override
  public int hashCode() {
    return myStart * 31 + myEnd;
  }

  @Override
  public String toString() {
    return "(" + myStart + "," + myEnd + ")";
  }

  public @NotNull TextRange shiftLeft(int delta) {
    return shiftRight(-delta);
  }

  public @NotNull TextRange grown(int lengthDelta) {
    return new TextRange(myStart, myEnd + lengthDelta);
  }
}
