/*
 * Represents a numeric literal type such as TypeScript's 5. It keeps the value as a double, a
 * strict flag meaning the type may not widen, and the literal's text when one was given. Its text
 * depends on the format requested. When strict, it accepts only an equal literal or an enum member
 * whose constant has the same value.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNumberLiteralTypeImpl extends JSNumberType implements JSPrimitiveLiteralType<Double> {
  private final double myLiteral;
  private final boolean myStrict;
  /**
   * Text of the literal, when given; it is preferred over the double's own form.
   */
  @Nullable private final String myValueAsString;

  public JSNumberLiteralTypeImpl(double literal, boolean strict, @NotNull JSTypeSource source, @Nullable String valueAsString) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = literal;
    myStrict = strict;
    myValueAsString = valueAsString;
  }

  @NotNull
  public String getValueAsString() {
    // Without the text, Double.toString is used, so the literal 1 prints as "1.0".
    return myValueAsString != null ? myValueAsString : Double.toString(myLiteral);
  }

  @Override
  public Double getLiteral() {
    return myLiteral;
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    if (format == TypeTextFormat.RESOLVED) return "Number";

    String stringVal = myValueAsString != null ? myValueAsString
                                               : Double.toString(myLiteral);

    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      // In TypeScript, PRESENTABLE always shows the value. CODE shows the value only when the type
      // is strict and shows "number" when it may widen. Outside TypeScript, both formats give
      // "number".
      return (isTypeScript() && (!allowWidening() || format != TypeTextFormat.CODE)) ? stringVal : "number";
    }

    if (format == TypeTextFormat.SERIALIZED) {
      // Strict literals get a trailing "!". For example, 5 gives "5!".
      return stringVal + (myStrict ? "!" : "");
    }

    // Any remaining format wraps the value, as in "Number(5)".
    return "Number(" + stringVal + ")";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable final ProcessingContext processingContext) {
    // Only when the source is strict and this type is strict is another number literal compared by
    // value.
    if (elementType instanceof JSNumberLiteralTypeImpl && getSource().isStrict() && myStrict) {
      return myLiteral == ((JSNumberLiteralTypeImpl)elementType).myLiteral;
    }

    // Past the check above, a strict literal rejects every other number type. This includes
    // literals whose source is not strict.
    if (myStrict && elementType instanceof JSNumberType) {
      return false;
    }

    if (myStrict && elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();

      // An enum member fits only when its constant has the same numeric value. A member with value
      // 2 fits the literal 2; a member without a numeric value does not fit.
      if (resolvedType != null && resolvedType.isEnumLiteral()) {
        final TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
        if (field == null) {
          return false;
        }
        final EnumConstantValue value = field.getConstantValue();
        final Double numericValue = value.getNumericValue();
        return numericValue != null && numericValue == myLiteral;
      }

      // A whole enum type never fits a strict literal.
      if (resolvedType != null && resolvedType.isEnum()) {
        return false;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, final ProcessingContext processingContext, final boolean allowResolve) {
    // Equivalence compares values alone; strictness and source are ignored.
    return type instanceof JSNumberLiteralTypeImpl && myLiteral == ((JSNumberLiteralTypeImpl)type).myLiteral;
  }

  @NotNull
  @Override
  public JSType asPrimitiveType() {
    // Widens to the plain number type, keeping this type's source and context.
    return JSNamedType.createType("number", getSource(), getTypeContext());
  }

  @NotNull
  @Override
  protected JSNumberLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNumberLiteralTypeImpl(getLiteral(), myStrict, source, myValueAsString);
  }

  @Override
  public boolean allowWidening() {
    // Strict and widening are opposites, so copyWithAllowWidening stores the negated flag.
    return !myStrict;
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    return new JSNumberLiteralTypeImpl(myLiteral, !allowWidening, getSource(), myValueAsString);
  }
}
