/*
 * The primitive JavaScript Array type: it prints as "Array", decides which other types may be
 * assigned to it, and can turn itself into a generic array whose element type is any.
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

  public JSPrimitiveArrayType(JSTypeSource source, JSTypeContext context) {
    super(source, context);
  }

  @Override
  @NotNull
  public String getTypeText(final JSType.TypeTextFormat format) {
    return "Array";
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable final JSType type, @Nullable final ProcessingContext context) {
    // The inherited check runs first, and the rules below only widen what it accepts: null, any
    // concrete array type, a generic whose base is an array type, and the Arguments type are all
    // assignable to Array.
    if (super.isDirectlyAssignableType(type, context)) return true;

    if (type instanceof JSNullType || type instanceof JSArrayTypeImpl) {
      return true;
    }
    // For a generic type only its base type is inspected, so Array<String> is accepted because its
    // base is an array type, whatever the type argument is.
    if (type instanceof JSGenericTypeImpl) {
      final JSType jsType = ((JSGenericTypeImpl)type).getType();
      if (jsType instanceof JSPrimitiveArrayType || jsType instanceof JSArrayTypeImpl) {
        return true;
      }
      else if (jsType instanceof JSNamedType) {
        return getTypeHelper().areNamedTypesAssignable(this, ((JSNamedType)jsType), context);
      }
    }
    // A plain named type is accepted when its resolved text is "Arguments"; any other named type
    // goes to the type helper's named-type assignability rules.
    if (type instanceof JSTypeImpl) {
      if ("Arguments".equals(type.getResolvedTypeText())) return true;

      return getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)type, context);
    }

    return false;
  }

  @Override
  public JSGenericTypeImpl asGenericType() {
    // The element type is any within this type's scope, so this Array becomes the generic
    // Array<any>.
    return JSArrayType.GenericArrayBuilder.getGenericType(this, JSAnyType.get(getScope(), false));
  }
}
