/*
 * Stores one enum constant as its ordinal and restores it by indexing the enum's constants array,
 * so getObject(getValue(c)) returns c.
 */
package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.NotNull;

public class EnumStructureElement<T extends Enum<T>> extends FlagsStructureElement<T> {
  private final Class<T> myEnumClass;

  public EnumStructureElement(final Class<T> enumClass) {
    super(binaryLog(enumClass.getEnumConstants().length));
    myEnumClass = enumClass;
  }

  @NotNull
  @Override
  public T getObject(int value) {
    // The value must be a valid ordinal, from 0 to the constant count minus 1; any other value
    // makes the array access throw ArrayIndexOutOfBoundsException.
    final T r = myEnumClass.getEnumConstants()[value];
    return r;
  }

  @Override
  public int getValue(T object) {
    return object.ordinal();
  }

  public Class<T> getEnumClass() {
    return myEnumClass;
  }
}
