/*
 * Built-in Array type with no element type, always printed as "Array". Assignability is split over
 * two hooks. The quick hook accepts null, concrete array types and generics built over an array.
 * The common hook refines a non-strict base result by comparing named types, with a special case
 * for "Arguments". asGenericType presents the type as an Array of any.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveArrayType extends JSSpecialNamedTypeImpl implements JSArrayType {

  public JSPrimitiveArrayType(final JSTypeSource source, JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "Array";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    // Null is assignable to Array here, as are concrete JSArrayTypeImpl values regardless of their
    // element type.
    if (elementType instanceof JSNullType ||
        elementType instanceof JSArrayTypeImpl) {
      return true;
    }
    else if (elementType instanceof JSGenericTypeImpl) {
      final JSType baseType = ((JSGenericTypeImpl)elementType).getType();
      // A generic whose base is an array type, such as Array<string>, is accepted; its type
      // arguments are not checked.
      if (baseType instanceof JSPrimitiveArrayType || baseType instanceof JSArrayTypeImpl) {
        return true;
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult baseResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the base class is final. Only a non-strict one is refined below.
    if (baseResult.isStrict()) {
      return baseResult;
    }
    if (elementType instanceof JSGenericTypeImpl) {
      final JSType baseType = ((JSGenericTypeImpl)elementType).getType();
      if (baseType instanceof JSNamedType) {
        // For a generic with a named base, only the base is compared with this type; the type
        // arguments are dropped.
        return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)baseType, processingContext));
      }
    }
    if (elementType instanceof JSTypeImpl) {
      // The match uses the resolved text, and it returns plain ASSIGNABLE rather than a result
      // converted through toStrictAssignable.
      if ("Arguments".equals(elementType.getResolvedTypeText())) {
        return JSTypeCastUtil.AssignableResult.ASSIGNABLE; // arguments array is assignable to Array type
      }

      return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)elementType, processingContext));
    }
    // Any other kind of type keeps the base class's non-strict answer.
    return baseResult;
  }

  @Override
  public @NotNull JSGenericTypeImpl asGenericType() {
    // The element type is any, built from this type's scope with false as the second argument.
    return JSArrayType.GenericArrayBuilder.getGenericType(this, JSAnyType.get(getScope(), false));
  }

}
