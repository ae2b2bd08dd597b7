package com.intellij.lang.javascript;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;

import static org.junit.jupiter.api.Assertions.*;

/** String and number literals read the way JavaScript reads them. */
class JSStringUtilTest {
  @Test
  void literalsAreUnquotedAndUnescaped() {
    assertEquals("a\nb", JSStringUtil.unquoteAndUnescapeString("'a\\nb'"));
    assertEquals("\u00e9", JSStringUtil.unescapeStringLiteralValue("\\u00e9"));
    // an unterminated literal loses only its opening quote
    assertEquals("abc", JSStringUtil.unquoteStringLiteralValue("\"abc", false));
    // a backslash before a line break continues the line and adds nothing
    assertEquals("ab", JSStringUtil.unescapeStringLiteralValue("a\\\nb"));
  }

  @Test
  void numbersAreReadInEachNotation() {
    assertEquals(31.0, JSStringUtil.parseNumericValue("0x1F"));
    assertEquals(1000.0, JSStringUtil.parseNumericValue("1_000"));
    assertThrows(NumberFormatException.class, () -> JSStringUtil.parseNumericValue(""));
    // the number ends before a second dot, as in a member access
    assertEquals(0.5, JSStringUtil.parseNumericValue("0.5.toFixed()", 0, false).getValue());
    assertEquals(5.0, JSNumberParser.tryParseNumericValue("0b101"));
    assertNull(JSNumberParser.tryParseNumericValue("1a"));
    assertNull(JSNumberParser.tryParseNumericValue("+1"));
    assertEquals(1.0, JSNumberParser.tryParseNumericValue("+1", true));
    assertEquals(BigInteger.valueOf(31), JSNumberParser.tryParseBigInt("0x1Fn"));
    assertEquals(BigInteger.valueOf(1000), JSNumberParser.tryParseBigInt("1_000n"));
    assertNull(JSNumberParser.tryParseBigInt("10"));
    assertNull(JSNumberParser.tryParseBigInt("0xn"));
  }
}
