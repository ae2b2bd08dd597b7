/*
 * Models a string literal type such as "abc". It holds the unquoted value and a flag saying
 * whether the literal may widen to plain string. Instances are built directly or read back from a
 * character stream. serialize writes the superclass data, then the value, then the flag, which is
 * the order the stream constructor reads them back. Type text, assignability and equivalence all
 * use the stored value, and copies keep the value while replacing the source or the flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSStringLiteralTypeImpl extends JSStringType implements JSPrimitiveLiteralType<String>, JSTypeWithWidening {
  @NotNull protected final String myUnquotedValue;
  protected final boolean myAllowWidening;

  public JSStringLiteralTypeImpl(@NotNull final String literal, final boolean allowWidening, @NotNull JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myUnquotedValue = literal;
    myAllowWidening = allowWidening;
  }

  /**
   * Reads the superclass data, then the string, then the boolean, which is the order serialize
   * writes them; changing one side without the other breaks deserialization.
   */
  public JSStringLiteralTypeImpl(@NotNull final JSTypeSource typeSource, @NotNull final CharacterIterator inputStream) {
    super(typeSource, inputStream);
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




  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    // Trace for a non-Ecma type with value abc: with widening on in JavaScript, PRESENTABLE or
    // CODE gives string; elsewhere CODE with widening gives string, otherwise the quoted value;
    // other formats give String("abc"). An Ecma type, or the RESOLVED format, gives String.
    if (!isEcma() && format != TypeTextFormat.RESOLVED) {
      if ((format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE)) {
        if (allowWidening() && isJavaScript()) return "string";

        return allowWidening() && format == TypeTextFormat.CODE ? "string" : StringUtil.wrapWithDoubleQuote(myUnquotedValue);
      } else {
        return "String(\"" + myUnquotedValue + "\")";
      }
    } else {
      return "String";
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Two literal types are compared by value only when the source is strict, and for a widening
    // literal only inside a subtyping check marked in the processing context; for example "a"
    // accepts "a" and rejects "b".
    if (elementType instanceof JSStringLiteralTypeImpl &&
        isSourceStrict() &&
        ( !myAllowWidening || 
          processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) == Boolean.TRUE
        )

      ) {
      return myUnquotedValue.equals(((JSStringLiteralTypeImpl)elementType).myUnquotedValue);
    }

    // In JavaScript any string type is accepted; elsewhere a non-widening literal rejects it and a
    // widening one goes on to the later checks.
    if (elementType instanceof JSStringType) {
      if (isJavaScript()) return true;
      if (!myAllowWidening) return false;
    }

    // A non-widening literal accepts an enum member only when the member's constant string equals
    // the stored value, and rejects a whole enum; every other type goes to the superclass.
    if (!myAllowWidening && elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();

      if (resolvedType.isEnumLiteral()) {
        final TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
        if (field==null) return false;

        final EnumConstantValue value = field.getConstantValue();
        String stringValue = value.getStringValue();

        return stringValue != null && stringValue.equals(myUnquotedValue);
      }
      else if (resolvedType.isEnum()) return false;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // Requires equal unquoted values in addition to whatever the superclass compares.
    return myUnquotedValue.equals(((JSStringLiteralTypeImpl)type).myUnquotedValue) &&
           super.isEquivalentToWithSameClass(type, processingContext, allowResolve);
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @Override
  public boolean isWidened() {
    // Always false: the flag only permits widening, and the type itself stays a literal.
    return false;
  }

  @Override
  @NotNull
  protected JSStringLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSStringLiteralTypeImpl(getLiteral(), myAllowWidening, source);
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // Returns the same instance when the flag already matches, so no copy is made.
    if (myAllowWidening == allowWidening) return this;

    return new JSStringLiteralTypeImpl(myUnquotedValue, allowWidening, getSource());
  }

  @Override
  @NotNull
  public String getDefaultValue() {
    // The default value is the literal in double quotes, so abc becomes "abc".
    return StringUtil.wrapWithDoubleQuote(myUnquotedValue);
  }
}
