/*
 * Represents a boolean literal type that holds one true or false value and a flag saying whether
 * it may widen to plain boolean. Serialization writes the base state, then the literal, then the
 * flag, and the stream constructor reads them back in that same order. The type text,
 * assignability and equivalence checks all depend on these two values.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>It represents js primitive boolean values (e.g. true or false).</p>
 */
public class JSBooleanLiteralTypeImpl extends JSBooleanType implements JSPrimitiveLiteralType<Boolean> {
  private final boolean myLiteral;
  private final boolean myCanBeWidened;

  public JSBooleanLiteralTypeImpl(boolean literal, boolean canBeWidened, @NotNull JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = literal;
    myCanBeWidened = canBeWidened;
  }

  /**
   * Reads must follow the order used in serialize: the base state first, then the literal, then
   * the widen flag.
   */
  protected JSBooleanLiteralTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myLiteral = JSTypeSerializer.readBoolean(inputStream);
    myCanBeWidened = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myLiteral, outputStream);
    JSTypeSerializer.writeBoolean(myCanBeWidened, outputStream);
  }

  @Override
  @NotNull
  public Boolean getLiteral() {
    return myLiteral;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // Example for literal true: RESOLVED gives "Boolean". In TypeScript, PRESENTABLE gives "true",
    // and CODE gives "true" unless the type is widenable, when it gives "boolean". Outside
    // TypeScript, both of those formats give "boolean". Any other format gives "Boolean(true)".
    if (format == TypeTextFormat.RESOLVED) {
      return "Boolean";
    }

    String stringVal = Boolean.toString(myLiteral).toLowerCase(Locale.getDefault());
    if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) {
      return isTypeScript() && (!canBeWidened() || format != TypeTextFormat.CODE) ? stringVal : "boolean";
    }
    return "Boolean(" + stringVal + ")";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // In a strict source, a literal that cannot widen accepts another boolean literal only if it
    // holds the same value.
    if (elementType instanceof JSBooleanLiteralTypeImpl && getSource().isStrict() && !myCanBeWidened){
      return (myLiteral == ((JSBooleanLiteralTypeImpl)elementType).myLiteral);
    }
    // A literal that cannot widen rejects every other boolean type, including literals from
    // non-strict sources, before the base check runs.
    if (!myCanBeWidened && elementType instanceof JSBooleanType){
      return false;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, final ProcessingContext processingContext, final boolean allowResolve) {
    // Compares only the literal value, so the widen flag and the source are ignored.
    return type instanceof JSBooleanLiteralTypeImpl && (myLiteral == ((JSBooleanLiteralTypeImpl)type).myLiteral);
  }


  @Override
  @NotNull
  protected JSBooleanLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSBooleanLiteralTypeImpl(getLiteral(), myCanBeWidened, source);
  }

  @NotNull
  @Override
  public JSType asPrimitiveType() {
    return JSNamedType.createType("boolean", getSource(), getTypeContext());
  }

  @Override
  public boolean canBeWidened() {
    return myCanBeWidened;
  }

  @Override
  @NotNull
  public JSLiteralType copyWithCanBeWidened(boolean value) {
    return new JSBooleanLiteralTypeImpl(myLiteral, value, getSource());
  }
}
