package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.NotNull;

/**
 * One field of a packed int of flags: it takes {@link #getSize()} bits and turns its value to and from
 * an int that fits them.
 */
public abstract class FlagsStructureElement<T> {
  private final int mySize;

  protected FlagsStructureElement(int size) {
    assert size >= 0 && size < 32 : size;
    mySize = size;
  }

  /**
   * The number of bits this field takes.
   */
  public int getSize() {
    return mySize;
  }

  @NotNull
  public abstract T getObject(int value);

  public abstract int getValue(T object);

  /**
   * The number of bits that hold the values 0 to count - 1, e.g. 1 for 2 values, 2 for 3 or 4.
   */
  public static int binaryLog(int count) {
    return count <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(count - 1);
  }
}
