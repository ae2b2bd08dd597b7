/*
 * Builds a base flags structure holding one boolean, and a structure that extends it with an enum
 * field and an enum-set field, then writes and reads the fields through an int and through the
 * byte serializer. The tests expect each field to keep its value when the others change, the base
 * structure to read the same boolean bit, a fixed total size, an error for a field that belongs to
 * no given structure, and binaryLog to round up.
 */
package com.intellij.lang.javascript.index.flags;

import org.junit.jupiter.api.Test;

import java.lang.annotation.ElementType;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.*;

/** Stub flags packed into one int: each field keeps its own bits, after the fields of the structure it extends. */
class FlagsStructureTest {
  private static final BooleanStructureElement OPTIONAL = new BooleanStructureElement();
  private static final EnumStructureElement<ElementType> KIND = new EnumStructureElement<>(ElementType.class);
  /**
   * The set field is expected to take one bit for each ElementType constant, as the size assertion
   * below counts.
   */
  private static final EnumSetStructureElement<ElementType> KINDS = new EnumSetStructureElement<>(ElementType.class);
  private static final FlagsStructure BASE = new FlagsStructure(OPTIONAL);
  /**
   * STRUCTURE is built on BASE, so OPTIONAL keeps the bits BASE gives it and KIND and KINDS come
   * after it.
   */
  private static final FlagsStructure STRUCTURE = new FlagsStructure(BASE, KIND, KINDS);

  @Test
  void fieldsAreWrittenAndReadBackIndependently() {
    // Every write returns a new int, starting here from 0, and the result is fed into the next
    // write.
    int flags = STRUCTURE.writeFlag(OPTIONAL, true, 0);
    flags = STRUCTURE.writeFlag(KIND, ElementType.METHOD, flags);
    flags = STRUCTURE.writeFlag(KINDS, EnumSet.of(ElementType.FIELD, ElementType.MODULE), flags);
    assertTrue(STRUCTURE.readFlag(OPTIONAL, flags));
    assertEquals(ElementType.METHOD, STRUCTURE.readFlag(KIND, flags));
    assertEquals(EnumSet.of(ElementType.FIELD, ElementType.MODULE), STRUCTURE.readFlag(KINDS, flags));
    // the extended structure reads the same bits
    assertTrue(BASE.readFlag(OPTIONAL, flags));
    // Clearing the boolean must leave the enum's bits as they were.
    flags = STRUCTURE.writeFlag(OPTIONAL, false, flags);
    assertFalse(STRUCTURE.readFlag(OPTIONAL, flags));
    assertEquals(ElementType.METHOD, STRUCTURE.readFlag(KIND, flags));
    // An all-zero int reads back as an empty set.
    assertEquals(EnumSet.noneOf(ElementType.class), STRUCTURE.readFlag(KINDS, 0));
    // One bit for the boolean, four for the enum field, and one per constant for the set.
    assertEquals(1 + 4 + ElementType.values().length, STRUCTURE.getSize());
  }

  @Test
  void aStructureOfAtMostEightBitsIsPackedIntoAByte() {
    // Without the set field the structure takes five bits, which fit in a byte.
    FlagsStructure structure = new FlagsStructure(BASE, KIND);
    byte flags = ByteFlagsSerializer.INSTANCE.writeValue(structure, KIND, ElementType.TYPE_USE, (byte)0);
    flags = ByteFlagsSerializer.INSTANCE.writeValue(structure, OPTIONAL, true, flags);
    assertEquals(ElementType.TYPE_USE, ByteFlagsSerializer.INSTANCE.readValue(structure, KIND, flags));
    assertTrue(ByteFlagsSerializer.INSTANCE.readValue(structure, OPTIONAL, flags));
  }

  @Test
  void aFieldOfAnotherStructureIsRefused() {
    // KIND is not part of BASE, so reading it through BASE is expected to throw.
    assertThrows(IllegalArgumentException.class, () -> BASE.readFlag(KIND, 0));
    // binaryLog rounds up: 1 gives 0, 2 gives 1, and 3 and 4 both give 2.
    assertEquals(0, FlagsStructureElement.binaryLog(1));
    assertEquals(1, FlagsStructureElement.binaryLog(2));
    assertEquals(2, FlagsStructureElement.binaryLog(3));
    assertEquals(2, FlagsStructureElement.binaryLog(4));
  }
}
