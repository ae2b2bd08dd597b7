/*
 * Models the built-in Array type, which has no element type. Assignability extends the superclass
 * check to null, to concrete array types, to generic types built on an array or on a related named
 * type, and to the Arguments object. asGenericType turns it into an Array whose elements are of
 * the any type.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveArrayType extends JSSpecialNamedTypeImpl implements JSArrayType {
  public JSPrimitiveArrayType(final JSTypeSource source, JSTypeContext aStaticOrInstance) {
    super(source, aStaticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    final String arrayString = "Array";
    return arrayString;
  }

  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    // The superclass decides first; everything below only adds cases that are accepted.
    if (super.isDirectlyAssignableType(type, context)) return true;

    if (type instanceof JSNullType || type instanceof JSArrayTypeImpl) return true;
    // For a generic type only its base type is checked; the type arguments play no part.
    if (type instanceof JSGenericTypeImpl) {
      final JSType baseType = ((JSGenericTypeImpl)type).getType();
      if (baseType instanceof JSPrimitiveArrayType || baseType instanceof JSArrayTypeImpl) return true;

      if (baseType instanceof JSNamedType) {
        return getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)baseType, context);
      }
    }

    // Outside generics, a JSTypeImpl is accepted when its resolved text is "Arguments" or when the
    // type helper finds the two named types assignable. Any other type is rejected here.
    return (type instanceof JSTypeImpl && ("Arguments".equals(type.getResolvedTypeText()) ||
                                           getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)type, context)));
  }

  @Override
  public @NotNull JSGenericTypeImpl asGenericType() {
    final JSGenericTypeImpl genericType = JSArrayType.GenericArrayBuilder.getGenericType(this, JSAnyType.get(getScope(), false));
    return genericType;
  }
}
