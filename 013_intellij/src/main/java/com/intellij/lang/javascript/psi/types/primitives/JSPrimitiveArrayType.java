/*
 * Models the plain, untyped JavaScript Array as a primitive special named type whose element type
 * is any. Assignability is decided in two hooks. isDirectlyAssignableTypeImpl accepts null,
 * JSArrayTypeImpl values and generics built over an array, and otherwise defers to the base class.
 * isDirectlyAssignableTypeCommon returns a strict base result as is, and otherwise compares named
 * types through the type helper, with IArguments accepted outright. asGenericType rewrites this
 * type as a generic Array over any.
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

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveArrayType extends JSSpecialNamedTypeImpl implements JSArrayType {
  public JSPrimitiveArrayType(final @NotNull JSTypeSource source, final @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSPrimitiveArrayType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  public @NotNull String getTypeText(final JSType.TypeTextFormat format) {
    return "Array";
  }

  /** The plain Array holds any elements. */
  @Override
  public @NotNull JSType getType() {
    return JSAnyType.get(getScope(), false);
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    // Null and any JSArrayTypeImpl are accepted before the base check runs.
    if (elementType instanceof JSNullType || elementType instanceof JSArrayTypeImpl) {
      return true;
    }
    if (elementType instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)elementType).getType();
      // A generic whose base type is an array, plain or typed, is accepted whatever its type
      // arguments are.
      if (type instanceof JSPrimitiveArrayType || type instanceof JSArrayTypeImpl) {
        return true;
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    final @Nullable ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult res = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the base class is final; only a non-strict one is refined below.
    if (res.isStrict()) {
      return res;
    }
    if (elementType instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)elementType).getType();
      if (type instanceof JSNamedType) {
        // Only the generic's base named type is compared, so its type arguments have no effect on
        // the result.
        return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)type, processingContext));
      }
    }
    if (elementType instanceof JSTypeImpl) {
      // A type whose resolved text is IArguments is accepted without a named-type comparison; any
      // other JSTypeImpl goes through that comparison.
      if ("IArguments".equals(elementType.getResolvedTypeText())) {
        return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
      }
      return JSTypeCastUtil.toStrictAssignable(getTypeHelper()
        .areNamedTypesAssignable(this, (JSNamedType)elementType, processingContext));
    }
    return res;
  }

  @Override
  public @NotNull JSGenericTypeImpl asGenericType() {
    // The element argument is any, matching getType, so the generic form is Array of any.
    return JSArrayTypeImpl.GenericArrayBuilder.getGenericType(this, JSAnyType.get(getScope(), false));
  }
}
