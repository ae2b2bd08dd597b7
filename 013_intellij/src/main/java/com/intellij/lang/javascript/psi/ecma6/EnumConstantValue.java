package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value of an enum member: a string, a number, or neither when it cannot be computed.
 */
public interface EnumConstantValue {
  @Nullable
  String getStringValue();

  @Nullable
  Double getNumericValue();

  /** The value as a big integer when the member is initialized with a bigint literal such as "10n". */
  @Nullable
  java.math.BigInteger getBigIntValue();

  /**
   * The value that many steps past this one, as an enum member without an initializer takes the
   * previous member's value plus one.
   */
  @NotNull
  EnumConstantValue increaseNumericDelta(int delta);

  /**
   * The text the value is stored as.
   */
  @Nullable
  String getSerializedString();

  boolean isValid();

  /**
   * The value as a string: the string value, or the number as JavaScript prints it (1, not 1.0),
   * or the big integer; null when there is none.
   */
  default @Nullable String getAsString() {
    String stringValue = getStringValue();
    if (stringValue != null) return stringValue;
    Double numericValue = getNumericValue();
    if (numericValue != null) {
      double value = numericValue;
      return value == Math.rint(value) && Math.abs(value) < 1e21 ? new java.math.BigDecimal(value).toBigInteger().toString() : String.valueOf(value);
    }
    java.math.BigInteger bigIntValue = getBigIntValue();
    return bigIntValue == null ? null : bigIntValue.toString();
  }

  /**
   * The value as shown to the user.
   */
  @Nullable
  String getDescription();

  /**
   * The literal type the value stands for, made in the context given (or none); null where the
   * value gives no type.
   */
  @Nullable
  default com.intellij.lang.javascript.psi.JSType getExpandedJSType(@Nullable com.intellij.psi.PsiElement context) {
    return null;
  }
}
