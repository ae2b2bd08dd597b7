/*
 * Holds the raw source text of an enum member's value and derives string, numeric and bigint
 * readings from it, shifted by a numeric delta. getStringValue and getNumericValue each compute
 * once per instance under the instance lock and then return the cached result.
 * increaseNumericDelta builds a fresh instance, so a cache is never reused under a changed delta.
 * getDescription prefers the string reading, then the number.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.openapi.util.text.StringUtil;

import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumConstantValueImpl implements EnumConstantValue {
  @Nullable
  private final String unparsedValue;
  /**
   * Each cached value has its own flag because null is a valid computed result and must not
   * trigger recomputation.
   */
  private String stringValue = null;
  private boolean stringValueComputed = false;
  private Double numericValue = null;
  private boolean numericValueComputed = false;
  private int numericDelta = 0;

  public EnumConstantValueImpl(@Nullable String unparsedValue) {
    this.unparsedValue = unparsedValue;
  }

  @Override
  public synchronized String getStringValue() {
    if (!stringValueComputed) {
      // A quoted literal counts as a string only with no delta: "'a'" with delta 1 yields null,
      // since a shifted value is no longer the literal.
      if (unparsedValue != null && StringUtil.isQuotedString(unparsedValue) && numericDelta == 0) {
        stringValue = JSStringUtil.unquoteAndUnescapeString(unparsedValue);
      }
      stringValueComputed = true;
    }
    return stringValue;
  }

  @Override
  public synchronized Double getNumericValue() {
    if (!numericValueComputed) {
      if (unparsedValue != null && JSStringUtil.isNumericValueStart(unparsedValue, true)) {
        final Double value = JSNumberParser.tryParseNumericValue(unparsedValue);
        if (value != null) {
          // The delta is added after parsing: unparsed "3" with delta 2 gives 5.0.
          numericValue = value + numericDelta;
        }
      }
      numericValueComputed = true;
    }
    return numericValue;
  }

  @Override
  public @Nullable java.math.BigInteger getBigIntValue() {
    // Like the string value, a value shifted by a delta is no longer the literal.
    return unparsedValue != null && numericDelta == 0 ? JSNumberParser.tryParseBigInt(unparsedValue) : null;
  }

  @Override
  @NotNull
  public EnumConstantValueImpl increaseNumericDelta(int delta) {
    // Returns a new instance and leaves this one and its cached results untouched. The new
    // instance's delta is this one's plus the argument.
    EnumConstantValueImpl r = new EnumConstantValueImpl(unparsedValue);
    r.numericDelta = numericDelta + delta;
    return r;
  }

  @Override
  @Nullable
  public String getSerializedString() {
    return unparsedValue;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  @Nullable
  public String getDescription() {
    final String s = getStringValue();
    if (s != null) {
      return s;
    }
    final Double v = getNumericValue();
    if (v != null) {
      // Prints up to six fractional digits and drops trailing zeros: 5.0 becomes "5", 1/3 becomes
      // "0.333333".
      return new DecimalFormat("#.######").format(v);
    }
    return null;
  }
}
