package com.intellij.lang.typescript.intentions;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the values of enum fields out explicitly, each number in the notation of the enum's
 * nearest earlier initializer.
 */
public final class TypeScriptAddExplicitEnumValuesIntention {
  private TypeScriptAddExplicitEnumValuesIntention() {
  }

  /** The notations of a numeric literal. */
  public enum NumberFormat {
    Dec, Hex, Oct, Bin
  }

  /** The notation of the initializer's number literal: its 0x, 0o or 0b prefix, else decimal. */
  @NotNull
  public static NumberFormat getNumberFormat(@NotNull JSExpression initializer) {
    String text = initializer.getText();
    if (text.length() > 2 && text.charAt(0) == '0') {
      switch (Character.toLowerCase(text.charAt(1))) {
        case 'x': return NumberFormat.Hex;
        case 'o': return NumberFormat.Oct;
        case 'b': return NumberFormat.Bin;
      }
    }
    return NumberFormat.Dec;
  }

  /** The number in the notation; a negative number stays decimal. */
  @NotNull
  public static String formatNumber(int value, @NotNull NumberFormat format) {
    if (value < 0) return String.valueOf(value);
    switch (format) {
      case Hex: return "0x" + Integer.toHexString(value);
      case Oct: return "0o" + Integer.toOctalString(value);
      case Bin: return "0b" + Integer.toBinaryString(value);
      default: return String.valueOf(value);
    }
  }

  /** Gives the field the value as its initializer. */
  public static void appendEnumValue(@NotNull TypeScriptEnumField field, @NotNull String value) {
    TypeScriptEnum anEnum = (TypeScriptEnum)JSPsiElementFactory.createJSClass("enum E { " + field.getName() + " = " + value + " }", field);
    field.replace(anEnum.getFields()[0]);
  }
}
