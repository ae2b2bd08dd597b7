/*
 * Checks enum member values built from initializer text. A numeric value, decimal or hexadecimal,
 * counts on by one per following member, and a quoted string value is unquoted but stops being a
 * string once counted on.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Enum member values: a string or a number read from the initializer, and the members after it counted on from there. */
class EnumConstantValueImplTest {
  @Test
  void membersWithoutInitializerCountOnFromThePreviousOne() {
    EnumConstantValue first = new EnumConstantValueImpl("3");
    // Counting on twice from 3 gives 3 + 1 + 1 = 5, and first still reads 3, so each step returns
    // a new value.
    EnumConstantValue third = first.increaseNumericDelta(1).increaseNumericDelta(1);
    assertEquals(5.0, third.getNumericValue());
    assertEquals("5", third.getDescription());
    assertEquals(3.0, first.getNumericValue());
    // Hex text keeps its written form when serialized, while its numeric value is 16.
    assertEquals("0x10", new EnumConstantValueImpl("0x10").getSerializedString());
    assertEquals(16.0, new EnumConstantValueImpl("0x10").getNumericValue());
  }

  @Test
  void aStringValueIsUnquotedAndNoLongerAStringOnceCountedOn() {
    EnumConstantValue value = new EnumConstantValueImpl("'up'");
    assertEquals("up", value.getStringValue());
    assertEquals("up", value.getDescription());
    assertNull(value.getNumericValue());
    assertNull(value.increaseNumericDelta(1).getStringValue());
    // With no initializer text there is no description.
    assertNull(new EnumConstantValueImpl(null).getDescription());
  }
}
