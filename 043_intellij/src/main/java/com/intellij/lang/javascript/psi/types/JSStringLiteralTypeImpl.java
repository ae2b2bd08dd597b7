/*
 * A string type narrowed to one literal value. It is always an instance of the primitive string,
 * but assignability and equivalence between two literal types compare the literal text. The type
 * text shows the literal except in ECMA mode or the resolved format.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringLiteralTypeImpl extends JSStringType implements JSType {
  private String myLiteral;

  public JSStringLiteralTypeImpl(@NotNull String literal, final JSTypeSource source) {
    // The literal type is always the primitive instance form of string.
    super(true, source, JSNamedType.StaticOrInstance.INSTANCE);
    myLiteral = literal;
  }

  public String getLiteral() {
    return myLiteral;
  }

  @NotNull
  public String getTypeText( final TypeTextFormat format) {
    String typeText;

    boolean isEcma = isEcma();

    // Example: for literal abc, SERIALIZED gives "abc" in quotes, PRESENTABLE and CODE give
    // String("abc"), and ECMA mode or RESOLVED gives plain String.
    if (isEcma || format == TypeTextFormat.RESOLVED) {
      typeText = "String";
    } else {
      if (format == TypeTextFormat.PRESENTABLE || format == TypeTextFormat.CODE) typeText = "String(\"" + myLiteral + "\")";
      else if (format == TypeTextFormat.SERIALIZED) typeText = "\"" + myLiteral + "\"";
      else typeText = "String(\"" + myLiteral + "\")";
    }
    return typeText;
  }

  public boolean isDirectlyAssignableType(final JSType type, @Nullable final ProcessingContext context) {
    // A literal type accepts another literal type only when the literals are equal; every other
    // type follows the string rules inherited from the parent.
    if (type instanceof JSStringLiteralTypeImpl) return myLiteral.equals(((JSStringLiteralTypeImpl)type).myLiteral);
    return super.isDirectlyAssignableType(type, context);
  }

  public boolean isEquivalentTo(final JSType type, final ProcessingContext processingContext) {
    // The parent's same-class equivalence is replaced: two literal types must share the literal,
    // and otherwise only the common equivalence check can succeed.
    return type instanceof JSStringLiteralTypeImpl && myLiteral.equals(((JSStringLiteralTypeImpl)type).myLiteral) ||
           JSTypeCastUtil.isEquivalentCommon(this, type, processingContext);
  }
}
