/*
 * Models a bigint literal type, holding the parsed value, a flag saying whether it may widen to
 * plain bigint, and an optional original spelling used for text output. The serialization
 * constructor and serialize must read and write in the same order: base data, then the flag, then
 * the value text. Assignability is strict only for non-widening literals, where equal values, enum
 * members with equal bigint constants and, in JavaScript, other bigint types are accepted;
 * everything else defers to the bigint base type. Copies keep the literal and spelling and change
 * only the source or widening flag.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.util.ProcessingContext;

import java.math.BigInteger;
import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBigIntLiteralTypeImpl extends JSBigIntType implements JSPrimitiveLiteralType<BigInteger> {
  private final BigInteger myLiteral;
  private final boolean myAllowWidening;
  @Nullable private final String myValueAsString;

  public JSBigIntLiteralTypeImpl(BigInteger literal, final boolean allowWidening,
                                 @NotNull final JSTypeSource source,
                                 @Nullable String valueAsString) {

    super(true, source, JSTypeContext.INSTANCE);

    myLiteral = literal;
    myAllowWidening = allowWidening;
    myValueAsString = valueAsString;
  }

  public JSBigIntLiteralTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    myAllowWidening = JSTypeSerializer.readBoolean(inputStream);
    String value = JSTypeSerializer.readString(inputStream);
    BigInteger bigInt = JSNumberParser.tryParseBigInt(value);
    // Unparsable text yields zero for comparisons, while the raw text is kept so getValueAsString
    // still returns it.
    myLiteral = bigInt != null ? bigInt : BigInteger.ZERO;
    myValueAsString = value;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
    // Writes the stored spelling when present, otherwise the value's decimal form; the constructor
    // reparses it.
    JSTypeSerializer.writeString(getValueAsString(), outputStream);
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    if (format == TypeTextFormat.RESOLVED) {
      return "BigInt";
    }
    String stringVal = getValueAsString();
    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      // The literal text appears only in TypeScript; in code format a widening literal prints as
      // "bigint". For example, a widening TypeScript literal prints its value in presentable
      // format but "bigint" in code format.
      String s = (isTypeScript() && (!allowWidening() || format != TypeTextFormat.CODE)) ? stringVal : "bigint";
      return s;
    }
    // Any other format yields "BigInt(" followed by the value text and ")".
    return "BigInt" + "(" + stringVal + ")";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // With a strict source and no widening, two literals match only on equal values, so 1 and 2
    // are incompatible.
    if (elementType instanceof JSBigIntLiteralTypeImpl && isSourceStrict() && !myAllowWidening) {
      return myLiteral.equals(((JSBigIntLiteralTypeImpl)elementType).myLiteral);
    }
    else if (!myAllowWidening && elementType instanceof JSBigIntType) {
      // Any other bigint type, including a literal when the source is not strict, is accepted only
      // in JavaScript.
      return isJavaScript();
    }
    else if (!myAllowWidening && elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
      // An enum member is accepted only when its constant has a bigint value equal to this
      // literal; a member without a declaration is rejected.
      if (resolvedType.isEnumLiteral()) {
        final TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
        if (field == null) {
          return false;
        }
        final EnumConstantValue value = field.getConstantValue();
        final BigInteger numericValue = value.getBigIntValue();
        return numericValue != null && numericValue.equals(myLiteral);
      }
      else if (resolvedType.isEnum()) {
        // A whole enum never matches a single literal; non-enum resolvable types fall through to
        // the base check.
        return false;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                             @Nullable final ProcessingContext processingContext,
                                             final boolean allowResolve) {
    return super.isEquivalentToWithSameClass(type, processingContext, allowResolve) &&
           myLiteral.equals(((JSBigIntLiteralTypeImpl)type).myLiteral);
  }

  @NotNull
  @Override
  public String getDefaultValue() {
    return getValueAsString();
  }

  @NotNull
  public String getValueAsString() {
    // The original spelling wins over the parsed value so text output keeps the user's form.
    return myValueAsString != null ? myValueAsString : myLiteral.toString();
  }

  @Override
  @NotNull
  public BigInteger getLiteral() {
    return myLiteral;
  }

  @NotNull
  @Override
  public String getPrimitiveTypeText() {
    return "bigint";
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @Override
  public boolean isWidened() {
    return false;
  }

  @NotNull
  @Override
  protected JSBigIntLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSBigIntLiteralTypeImpl(getLiteral(), myAllowWidening, source, myValueAsString);
  }

  @Override
  @NotNull
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // Returns the same instance when the flag already matches, avoiding a needless copy.
    if (myAllowWidening == allowWidening) return this;
    return new JSBigIntLiteralTypeImpl(myLiteral, allowWidening, getSource(), myValueAsString);
  }

  @Override
  public @NotNull JSType asPrimitiveType() {
    // The primitive counterpart is the named type "bigint" built with the same source.
    return JSNamedType.createType(getPrimitiveTypeText(), getSource(), JSTypeContext.INSTANCE);
  }
}
