/*
 * Represents a boolean literal type, true or false, on top of the boolean primitive, together with
 * a flag that says whether the literal may widen to plain boolean. The literal and the flag are
 * serialized after the base data and read back in the same order. Both shape the type text and
 * assignability, while equivalence compares only the literal before deferring to the base. The
 * copy methods keep the literal, and copyWithAllowWidening returns this instance when the flag is
 * unchanged.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public final class JSBooleanLiteralTypeImpl extends JSBooleanType implements JSPrimitiveLiteralType<Boolean> {
  private final boolean myLiteral;
  private final boolean myAllowWidening;

  public JSBooleanLiteralTypeImpl(final boolean value, final boolean allowWidening, @NotNull final JSTypeSource source) {
    super(true, source, JSTypeContext.INSTANCE);
    myLiteral = value;
    myAllowWidening = allowWidening;
  }

  protected JSBooleanLiteralTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator serialized) {
    super(source, serialized);
    // Literal first, then the widening flag, mirroring the order serialize writes them.
    myLiteral = JSTypeSerializer.readBoolean(serialized);
    myAllowWidening = JSTypeSerializer.readBoolean(serialized);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myLiteral, outputStream);
    JSTypeSerializer.writeBoolean(myAllowWidening, outputStream);
  }

  @Override
  public @NotNull Boolean getLiteral() {
    return myLiteral;
  }

  @Override
  protected void buildTypeTextImpl(final @NotNull TypeTextFormat format, final @NotNull JSTypeTextBuilder builder) {
    // Resolved text ignores the literal, so true and false both print as Boolean.
    if (format == TypeTextFormat.RESOLVED) {
      builder.append("Boolean");
    }
    else {
      // For TypeScript with widening allowed, CODE format prints "boolean" while other formats
      // print "true" or "false". Without widening, TypeScript always prints the literal, and
      // non-TypeScript sources always print "boolean".
      builder.append(isTypeScript() && (!allowWidening() || format != TypeTextFormat.CODE)
                     ? Boolean.toString(myLiteral)
                     : "boolean");
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext scope) {
    // With a strict source and no widening, only the same literal is assignable: true accepts true
    // but not false.
    if (type instanceof JSBooleanLiteralTypeImpl && getSource().isStrict() && !myAllowWidening) {
      return myLiteral == ((JSBooleanLiteralTypeImpl)type).myLiteral;
    }

    // Any other boolean type reaching this point, including a literal from a non-strict source, is
    // assignable without widening only in JavaScript.
    if (!myAllowWidening && type instanceof JSBooleanType) {
      return isJavaScript();
    }

    return super.isDirectlyAssignableTypeImpl(type, scope);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type, final ProcessingContext processingContext, boolean allowResolve) {
    final JSBooleanLiteralTypeImpl t = (JSBooleanLiteralTypeImpl)type;

    // Differing literals are never equivalent; the widening flag is not compared here.
    if (myLiteral != t.myLiteral) return false;
    return super.isEquivalentToWithSameClass(type, processingContext, allowResolve);
  }

  @Override
  protected @NotNull JSBooleanLiteralTypeImpl copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSBooleanLiteralTypeImpl(getLiteral(), myAllowWidening, source);
  }

  @Override
  public @NotNull String getPrimitiveTypeText() {
    return "boolean";
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @Override
  public @NotNull JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    return myAllowWidening == allowWidening
           ? this
           : new JSBooleanLiteralTypeImpl(myLiteral, allowWidening, getSource());
  }

  @Override
  public @NotNull String getDefaultValue() {
    return myLiteral ? "true" : "false";
  }

  @Override
  public @NotNull JSType asPrimitiveType() {
    // Drops the literal and yields the named primitive type "boolean" with the same source.
    return JSNamedType.createType(getPrimitiveTypeText(), getSource(), JSTypeContext.INSTANCE);
  }
}
