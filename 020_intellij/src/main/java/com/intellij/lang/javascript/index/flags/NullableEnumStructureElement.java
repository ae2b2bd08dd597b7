package com.intellij.lang.javascript.index.flags;

/**
 * A field holding a constant of an enum or null: 0 stands for null and each constant for its ordinal + 1, so the
 * field takes one value more than the enum has constants.
 */
public class NullableEnumStructureElement<T extends Enum<T>> extends FlagsStructureElement<T> {
  private final Class<T> myEnumClass;

  public NullableEnumStructureElement(final Class<T> enumClass) {
    super(binaryLog(enumClass.getEnumConstants().length + 1));
    myEnumClass = enumClass;
  }

  @Override
  public T getObject(int value) {
    return value == 0 ? null : myEnumClass.getEnumConstants()[value - 1];
  }

  @Override
  public int getValue(T object) {
    return object == null ? 0 : object.ordinal() + 1;
  }
}
