/*
 * Represents a number literal type that keeps a double value, an optional string form of it, and a
 * strict flag. Strictness, together with whether the type is TypeScript, decides whether text
 * output shows the value itself or plain "number", and whether assignment requires the exact same
 * value.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNumberLiteralTypeImpl extends JSNumberType implements JSPrimitiveLiteralType<Double> {
  private final double myLiteral;
  private final boolean myStrict;
  @Nullable
  private final String myValueAsString;

  public JSNumberLiteralTypeImpl(final double literal, boolean strict, JSTypeSource source, @Nullable String valueAsString) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = literal;
    myStrict = strict;
    myValueAsString = valueAsString;
  }

  @Nullable
  public String getValueAsString() {
    return myValueAsString;
  }

  @Override
  public Double getLiteral() {
    return myLiteral;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.RESOLVED) return "Number";
    // Prefers the stored string; when it is null, Double.toString is used, so a literal of 5
    // prints as "5.0".
    String stringVal = myValueAsString != null ? myValueAsString : Double.toString(myLiteral);
    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      // Only a strict TypeScript literal shows its value here; every other case prints "number".
      return isTypeScript() && myStrict
             ? stringVal
             : "number";
    }
    else if (format == TypeTextFormat.SERIALIZED) {
      // The serialized form keeps strictness as a trailing "!", e.g. "42!" for strict and "42"
      // otherwise.
      return stringVal + (myStrict ? "!" : "");
    }
    return "Number(" + stringVal + ")";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // An explicitly declared strict literal accepts another number literal only with an equal
    // double; 1 into 2 fails, while 0.0 and -0.0 pass because == treats them as equal.
    if (elementType instanceof JSNumberLiteralTypeImpl && getSource().isExplicitlyDeclared() && myStrict) {
      return myLiteral == ((JSNumberLiteralTypeImpl)elementType).myLiteral;
    }
    // Any other number type, including a literal when this type is not explicitly declared, is
    // rejected by a strict literal.
    if (myStrict && elementType instanceof JSNumberType) return false;
    if (myStrict && elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementImpl = (JSTypeImpl)elementType;
      if (elementImpl.isEnumLiteral()) {
        // An enum member passes only if its numeric value is non-null and equals the literal; a
        // whole enum type never passes.
        final @NotNull EnumConstantValue field = TypeScriptUtil.getEnumLiteralValue(elementImpl);
        final Double value = field.getNumericValue();
        return value != null && value == myLiteral;
      }
      else if (elementImpl.isEnum()) {
        return false;
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // Only the double is compared, so the strict flag and stored string are ignored and "1" and
    // "1.0" spellings are equivalent.
    return type instanceof JSNumberLiteralTypeImpl && myLiteral == ((JSNumberLiteralTypeImpl)type).myLiteral;
  }

  @NotNull
  @Override
  protected JSNumberLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNumberLiteralTypeImpl(getLiteral(), myStrict, source, myValueAsString);
  }

  @Override
  public boolean isStrict() {
    return myStrict;
  }
}
