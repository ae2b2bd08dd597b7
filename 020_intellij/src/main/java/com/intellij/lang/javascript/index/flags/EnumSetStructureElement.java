/*
 * Packs an EnumSet into an int bitmask and back, keeping constant i of the enum class in bit i.
 */
package com.intellij.lang.javascript.index.flags;

import com.intellij.util.SmartList;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class EnumSetStructureElement<T extends Enum<T>> extends FlagsStructureElement<EnumSet<T>> {
  private final Class<T> myEnumClass;

  public EnumSetStructureElement(final Class<T> enumClass) {
    super(enumClass.getEnumConstants().length);
    // Fewer than 32 constants keeps every shift 1<<i inside the bits of an int, so each constant
    // gets its own bit.
    assert enumClass.getEnumConstants().length < 32: "getObject/getValue are ints";
    myEnumClass = enumClass;
  }

  @NotNull
  @Override
  public EnumSet<T> getObject(int value) {
    final SmartList<T> list = new SmartList<T>();
    final T[] consts = myEnumClass.getEnumConstants();
    // With constants A, B, C, value 5 (binary 101) has bits 0 and 2 set, giving {A, C}; getValue
    // turns {A, C} back into 1|4 = 5.
    for (int i = 0; i < consts.length; i++) {
      final T e = consts[i];
      if (((value & (1<<i)) & 0xffffffff) != 0) {
        list.add(e);
      }
    }

    // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
    // EnumSet, so an empty list takes the noneOf branch.
    final EnumSet<T> r = list.isEmpty() ?
                         EnumSet.noneOf(myEnumClass) :
                         EnumSet.copyOf(list);
    return r;
  }

  @Override
  public int getValue(EnumSet<T> object) {
    int r = 0;
    final T[] consts = myEnumClass.getEnumConstants();
    for (int i = 0; i < consts.length; i++) {
      final T e = consts[i];
      if (object.contains(e))  r |= (1<<i);
    }
    return r;
  }
}
