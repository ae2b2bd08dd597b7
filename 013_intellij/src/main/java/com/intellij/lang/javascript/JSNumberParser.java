package com.intellij.lang.javascript;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the value of a numeric literal, or tells that a text is not one.
 */
public final class JSNumberParser {
  private JSNumberParser() {
  }

  @Nullable
  public static Double tryParseNumericValue(@NotNull String text) {
    return tryParseNumericValue(text, false);
  }

  /**
   * The value of the text when it is one whole number, e.g. "0x1F" gives 31.0 and "1_000" 1000.0;
   * null for "1a", "" or a name. A leading + counts only when allowPlus is set.
   */
  @Nullable
  public static Double tryParseNumericValue(@NotNull String text, boolean allowPlus) {
    try {
      JSStringUtil.NumberParseResult result = JSStringUtil.parseNumericValue(text, 0, allowPlus);
      return result.getNewOffset() == text.length() ? result.getValue() : null;
    }
    catch (NumberFormatException | IndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * The numeric literal that starts at the offset of the text, with the offset after it; null when
   * none starts there.
   */
  @Nullable
  public static JSStringUtil.NumberParseResult tryParseNumericValue(@NotNull String text, int offset) {
    try {
      return JSStringUtil.parseNumericValue(text, offset, false);
    }
    catch (NumberFormatException | IndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * The value of a big integer literal such as "10n", "0x1Fn" or "1_000n"; null for any other text.
   */
  @Nullable
  public static BigInteger tryParseBigInt(@NotNull String text) {
    if (!text.endsWith("n")) return null;
    String digits = text.substring(0, text.length() - 1).replace("_", "");
    int radix = 10;
    if (digits.length() > 2 && digits.charAt(0) == '0') {
      char prefix = Character.toLowerCase(digits.charAt(1));
      radix = prefix == 'x' ? 16 : prefix == 'o' ? 8 : prefix == 'b' ? 2 : 10;
      if (radix != 10) digits = digits.substring(2);
    }
    if (digits.isEmpty() || radix == 10 && digits.length() > 1 && digits.charAt(0) == '0') return null;
    try {
      return new BigInteger(digits, radix);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
