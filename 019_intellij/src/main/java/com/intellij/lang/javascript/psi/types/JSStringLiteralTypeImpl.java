/*
 * Represents a string literal type holding the unquoted text and a strict flag. The quoted literal
 * appears in text output only for strict TypeScript types, and ECMA code or the resolved format
 * always prints "String". Assignment from another literal needs equal text when this type is
 * explicitly declared and either JavaScript or strict; strict types take enum members only by
 * matching string value.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringLiteralTypeImpl extends JSStringType implements JSPrimitiveLiteralType<String> {
  @NotNull
  private final String myUnquotedValue;
  private final boolean myStrict;

  public JSStringLiteralTypeImpl(@NotNull final String literal, boolean strict, JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myUnquotedValue = literal;
    myStrict = strict;
  }

  @NotNull
  @Override
  public String getLiteral() {
    return myUnquotedValue;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // The ECMA check comes before the format checks, so ECMA code prints "String" even in the
    // serialized format.
    if (isEcma() || format == TypeTextFormat.RESOLVED) return "String";

    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      return isTypeScript() && myStrict ? StringUtil.wrapWithDoubleQuote(myUnquotedValue) : "string";
    }
    else if (format == TypeTextFormat.SERIALIZED) {
      // A strict literal abc serializes as "abc"! with the quotes, a non-strict one as "abc".
      return "\"" + myUnquotedValue + "\"" + (myStrict ? "!" : "");
    }
    // Any remaining format yields String("abc") for the text abc.
    return "String(\"" + myUnquotedValue + "\")";
  }


  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Unlike the number type, plain JavaScript also demands equal text here without strictness, so
    // "a" into "b" fails.
    if (elementType instanceof JSStringLiteralTypeImpl && getSource().isExplicitlyDeclared() && (isJavaScript() || myStrict)) {
      return myUnquotedValue.equals(((JSStringLiteralTypeImpl)elementType).myUnquotedValue);
    }
    // A strict type rejects every other string type and any whole enum.
    if (myStrict && elementType instanceof JSStringType) return false;
    if (myStrict && elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementImpl = (JSTypeImpl)elementType;
      if (elementImpl.isEnumLiteral()) {
        // An enum member passes only if its string value is non-null and equals the stored text.
        final @NotNull EnumConstantValue field = TypeScriptUtil.getEnumLiteralValue(elementImpl);
        final String value = field.getStringValue();
        return value != null && value.equals(myUnquotedValue);
      }
      else if (elementImpl.isEnum()) {
        return false;
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // Only the text is compared; the strict flag and source are ignored.
    return type instanceof JSStringLiteralTypeImpl && myUnquotedValue.equals(((JSStringLiteralTypeImpl)type).myUnquotedValue);
  }

  @NotNull
  @Override
  protected JSStringLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSStringLiteralTypeImpl(getLiteral(), myStrict, source);
  }

  @Override
  public boolean isStrict() {
    return myStrict;
  }
}
