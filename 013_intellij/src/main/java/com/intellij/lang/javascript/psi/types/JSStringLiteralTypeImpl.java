/*
 * Represents a string literal type such as "foo": a primitive string type that also carries the
 * unquoted value and a strict flag. The strict flag limits assignability to the same literal or a
 * matching string enum member, and it controls how TypeScript code text is printed. Copies keep
 * the value and the strictness unless told otherwise.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringLiteralTypeImpl extends JSStringType implements JSPrimitiveLiteralType<String> {
  @NotNull
  protected final String myUnquotedValue;
  /**
   * Strict literals reject general string types, while non-strict ones fall back to ordinary
   * string assignability.
   */
  private final boolean myStrict;

  public JSStringLiteralTypeImpl(@NotNull String literal, boolean strict, @NotNull JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myUnquotedValue = literal;
    myStrict = strict;
  }

  @Override
  @NotNull
  public String getLiteral() {
    return myUnquotedValue;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // For the value foo: ECMAScript or RESOLVED gives String, and TypeScript PRESENTABLE gives
    // "foo". TypeScript CODE gives "foo" only when strict, otherwise string. SERIALIZED gives
    // "foo"! when strict, and any other format gives String("foo").
    if (isEcma() || format == TypeTextFormat.RESOLVED) return "String";
    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      return isTypeScript() && (isStrict() || format != TypeTextFormat.CODE) 
             ? StringUtil.wrapWithDoubleQuote(myUnquotedValue)
             : "string";
    }
    if (format == TypeTextFormat.SERIALIZED) {
      return "\"" + myUnquotedValue + "\"" + (myStrict ? "!" : "");
    }
    return "String(\"" + myUnquotedValue + "\")";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext cache) {
    // Two literals are compared by value when the source is strict and either the language is
    // JavaScript or this literal is strict.
    if (elementType instanceof JSStringLiteralTypeImpl && getSource().isStrict() && (isJavaScript() || myStrict)) {
      return myUnquotedValue.equals(((JSStringLiteralTypeImpl)elementType).myUnquotedValue);
    }
    // A strict literal gets here when facing any other string type, including a literal that was
    // not compared above.
    if (myStrict && elementType instanceof JSStringType) {
      return false;
    }
    
    if (myStrict && elementType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolved = ((JSResolvableType)elementType).resolveType();

      // A string enum member is accepted when its constant string equals the literal; a constant
      // with no string value fails.
      if (resolved != null && resolved.isEnumLiteral()) {
        TypeScriptEnumField field = resolved.getDeclarationOfType(TypeScriptEnumField.class);
        if (field == null) return false;

        EnumConstantValue constantValue = field.getConstantValue();

        String stringValue = constantValue.getStringValue();

        return stringValue != null && stringValue.equals(myUnquotedValue);
      } else if (resolved != null && resolved.isEnum()) {
        return false;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, cache);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext cache, boolean resolveClass) {
    // Strictness and source are ignored here; equal unquoted values are enough.
    return type instanceof JSStringLiteralTypeImpl &&
           myUnquotedValue.equals(((JSStringLiteralTypeImpl)type).myUnquotedValue);
  }

  @Override
  @NotNull
  public JSType asPrimitiveType() {
    // Widens to the plain string type and drops the literal value.
    return JSNamedType.createType("string", getSource(), getTypeContext());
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

  @Override
  @NotNull
  public JSLiteralType copyWithStrictness(boolean newStrictness) {
    return new JSStringLiteralTypeImpl(myUnquotedValue, newStrictness, getSource());
  }
}
