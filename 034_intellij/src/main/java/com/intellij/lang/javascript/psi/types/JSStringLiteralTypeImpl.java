/*
 * Models a string literal type that holds the literal's unquoted text and a flag saying whether it
 * may widen to plain string. The stream constructor and serialize must agree on field order: the
 * base string-type data comes first, then the value, then the flag. Type text depends on the
 * format and language. Assignability checks in order: exact value match between strict literals,
 * then other string types, then TypeScript enum literals. Anything left over goes to the base
 * string type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSStringLiteralTypeImpl extends JSStringType implements JSPrimitiveLiteralType<String>, JSTypeWithWidening {
  @NotNull
  protected final String myUnquotedValue;
  protected final boolean myAllowWidening;

  public JSStringLiteralTypeImpl(@NotNull String literal,
                                 boolean allowWidening,
                                 @NotNull JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myUnquotedValue = literal;
    myAllowWidening = allowWidening;
  }

  public JSStringLiteralTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    // Reads back in the same order serialize writes, value then flag, so changing one side breaks
    // stored data.
    myUnquotedValue = JSTypeSerializer.readString(inputStream);
    myAllowWidening = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myUnquotedValue, outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
  }

  @NotNull
  @Override
  public String getLiteral() {
    return myUnquotedValue;
  }

  @NotNull
  @Override
  public String getPrimitiveTypeText() {
    return "string";
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // ECMA sources and RESOLVED text always print "String", whatever the value or flag.
    if (isEcma() || format == TypeTextFormat.RESOLVED) {
      builder.append("String");
    }
    else if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      // A widening literal in JavaScript shows as "string" in both PRESENTABLE and CODE formats.
      if (allowWidening() && isJavaScript()) {
        builder.append("string");
      }
      else {
        // For example, the value abc gives "string" when widening in CODE format, and the quoted
        // "abc" otherwise, including PRESENTABLE with widening outside JavaScript.
        builder.append(
          allowWidening() && format == TypeTextFormat.CODE ? "string" : StringUtil.wrapWithDoubleQuote(myUnquotedValue));
      }
    }
    else {
      // Other formats embed the raw value with no escaping, so abc becomes String("abc").
      builder.append("String(\"" + myUnquotedValue + "\")");
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    // Two literals are compared by exact text only under a strict source, and only when this one
    // is non-widening or the subtyping context flag is TRUE. For example, "a" against "b" returns
    // false.
    if (type instanceof JSStringLiteralTypeImpl
      && isSourceStrict()
      && (!myAllowWidening || context.get(JSTypeComparingCache.SUBTYPING_CONTEXT) == Boolean.TRUE)) {
      return myUnquotedValue.equals(((JSStringLiteralTypeImpl)type).myUnquotedValue);
    }
    // Reached for any string type the first check skipped. JavaScript accepts them all, a
    // non-widening literal rejects them, and a widening literal falls through to the later checks.
    if (type instanceof JSStringType) {
      if (isJavaScript()) {
        return true;
      }
      if (!myAllowWidening) {
        return false;
      }
    }
    // A non-widening literal accepts an enum literal only when its field's constant string equals
    // this value. Any other enum is rejected.
    if (!myAllowWidening && type instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
      if (resolvedType.isEnumLiteral()) {
        TypeScriptEnumField declarationOfType = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
        if (declarationOfType == null) {
          return false;
        }

        EnumConstantValue constantValue = declarationOfType.getConstantValue();
        String stringValue = constantValue.getStringValue();
        return stringValue != null && stringValue.equals(myUnquotedValue);
      }
      if (resolvedType.isEnum()) return false;
    }
    return super.isDirectlyAssignableTypeImpl(type, context);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType rightType, ProcessingContext context, boolean allowResolve) {
    // Casts without a check, so callers must pass an instance of this same class. The literal text
    // must match before the base comparison runs.
    return myUnquotedValue.equals(((JSStringLiteralTypeImpl)rightType).myUnquotedValue) &&
           super.isEquivalentToWithSameClass(rightType, context, allowResolve);
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @NotNull
  @Override
  protected JSStringLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSStringLiteralTypeImpl(getLiteral(), myAllowWidening, source);
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // Returns this same instance when the flag would not change.
    if (myAllowWidening == allowWidening) return this;
    return new JSStringLiteralTypeImpl(myUnquotedValue, allowWidening, getSource());
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    // The value abc gives the default value "abc" with quotes.
    return StringUtil.wrapWithDoubleQuote(myUnquotedValue);
  }

  @Override
  public boolean isWidened() {
    return false;
  }

  @Override
  public @NotNull JSType asPrimitiveType() {
    // Drops the literal value and keeps the source, giving the named primitive "string" type.
    return JSNamedType.createType(getPrimitiveTypeText(), getSource(), JSTypeContext.INSTANCE);
  }
}
