/*
 * Checks that the channel datatype converter turns a comma-separated class name list into one type
 * per name, gives an empty collection for null and converts back to null.
 */
package com.intellij.spring.integration.converters;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelDatatypeConverterTest {
  @Test
  void fromStringGivesOneTypePerCommaSeparatedName() {
    ChannelDatatypeConverter converter = new ChannelDatatypeConverter();
    assertEquals(2, converter.fromString("a.Foo, b.Bar", null).size());
    assertEquals(1, converter.fromString("a.Foo", null).size());
    assertEquals(0, converter.fromString(null, null).size());
    assertEquals(null, converter.toString(converter.fromString("a.Foo", null), null));
  }
}
