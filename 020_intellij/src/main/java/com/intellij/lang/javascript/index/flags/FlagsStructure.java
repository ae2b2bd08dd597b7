/*
 * Gives each field a bit offset at construction and uses it to read and write that field inside an
 * int. A child copies its parent's offsets and starts its own fields at the parent's size, so
 * inherited fields keep their positions; lookup is by identity.
 */
package com.intellij.lang.javascript.index.flags;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The layout of an int of flags: its fields follow each other from the lowest bit, after the fields
 * of the structure it extends.
 */
public class FlagsStructure {
  private final Map<FlagsStructureElement<?>, Integer> myOffsets = new IdentityHashMap<>();
  private final int mySize;

  public FlagsStructure(FlagsStructureElement<?> @NotNull ... elements) {
    this(null, elements);
  }

  public FlagsStructure(FlagsStructure parent, FlagsStructureElement<?> @NotNull ... elements) {
    int offset = 0;
    if (parent != null) {
      myOffsets.putAll(parent.myOffsets);
      offset = parent.mySize;
    }
    for (FlagsStructureElement<?> element : elements) {
      // With a 2-bit field and then a 3-bit one, the offsets are 0 and 2 and the size is 5.
      myOffsets.put(element, offset);
      offset += element.getSize();
    }
    assert offset <= 32 : "flags do not fit an int: " + offset;
    mySize = offset;
  }

  /**
   * The number of bits all fields take.
   */
  public int getSize() {
    return mySize;
  }

  public <T> T readFlag(@NotNull FlagsStructureElement<T> element, int flags) {
    int mask = (1 << element.getSize()) - 1;
    return element.getObject((flags >>> getOffset(element)) & mask);
  }

  public <T> int writeFlag(@NotNull FlagsStructureElement<T> element, T value, int flags) {
    int offset = getOffset(element);
    int mask = ((1 << element.getSize()) - 1) << offset;
    // Clears the field's bits, then ORs in the shifted value, masked so it cannot spill into
    // neighbouring fields.
    return (flags & ~mask) | ((element.getValue(value) << offset) & mask);
  }

  private int getOffset(@NotNull FlagsStructureElement<?> element) {
    Integer offset = myOffsets.get(element);
    if (offset == null) throw new IllegalArgumentException("Not a field of this structure: " + element);
    return offset;
  }
}
