/*
 * The type text is always "ReadonlyArray" and the element type is any, taken from the type's
 * scope. The type reports itself as primitive. Its generic form wraps this type with that element
 * type as the single argument. Both constructors only forward to the base class.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * The built-in ReadonlyArray type, with no element type of its own.
 */
public final class JSPrimitiveReadonlyArrayType extends JSSpecialNamedTypeImpl implements JSArrayType {
  public JSPrimitiveReadonlyArrayType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSPrimitiveReadonlyArrayType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "ReadonlyArray";
  }

  @Override
  public @NotNull JSType getType() {
    // The element type comes from the scope each time rather than from a field, so every instance
    // answers with any.
    return JSAnyType.get(getScope(), false);
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  /** ReadonlyArray&lt;any&gt;. */
  @Override
  public @NotNull JSType asGenericType() {
    // The argument is getType(), so a change to the element type also changes this generic form.
    return new JSGenericTypeImpl(getSource(), this, getType());
  }
}
