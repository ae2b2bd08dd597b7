/*
 * Models the named "Array" type and decides which types may be treated as it. The boolean check
 * accepts null, array implementation types and generics over arrays outright, then defers to the
 * superclass. The common check keeps a strict result from the superclass and otherwise compares
 * named types through the type helper. Its generic form is an array whose element type is any.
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
  public JSPrimitiveArrayType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "Array";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    // Null and array implementation types pass without consulting the named-type logic.
    if (elementType instanceof JSNullType || elementType instanceof JSArrayTypeImpl) return true;
    // For a generic such as Array<string>, only the base type decides, so its type arguments are
    // not compared.
    if (elementType instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)elementType).getType();
      if (type instanceof JSPrimitiveArrayType || type instanceof JSArrayTypeImpl) return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, context);
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @Nullable ProcessingContext context) {
    final JSTypeCastUtil.AssignableResult commonAssignable = super.isDirectlyAssignableTypeCommon(elementType, context);
    // A strict result from the superclass is final, and only weaker results are refined below.
    if (commonAssignable.isStrict()) return commonAssignable;
    if (elementType instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)elementType).getType();
      if (type instanceof JSNamedType) {
        return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)type, context));
      }
    }
    if (elementType instanceof JSTypeImpl) {
      // IArguments is matched by its resolved text and gets a plain, not strict, ASSIGNABLE
      // result.
      if ("IArguments".equals(elementType.getResolvedTypeText())) {
        return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
      }
      return JSTypeCastUtil.toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)elementType, context));
    }
    return commonAssignable;
  }

  @Override
  public @NotNull JSGenericTypeImpl asGenericType() {
    // The element type comes from JSAnyType.get with this scope and false, so the generic form
    // carries an any element.
    return JSArrayType.GenericArrayBuilder.getGenericType(this, JSAnyType.get(getScope(), false));
  }
}
