/*
 * Models an array of one element type, printed as "T[]", together with a generic Array form that
 * is built lazily and then cached. Assignability and equivalence against another array compare
 * element types. A generic type is handled in two ways: a one-argument generic over a primitive
 * array type is compared through its argument, and any other generic type is compared through the
 * cached generic form. A null element type becomes the evaluated any type for the source's scope.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayTypeImpl extends JSTypeBaseImpl implements JSArrayType, JSType.CompositeStructure {
  @NotNull private final JSType myType;

  /**
   * This stays null until asGenericType first runs; after that, calls reuse the cached value.
   */
  @Nullable private JSGenericTypeImpl myNamedArray;

  @Override
  @NotNull
  public JSGenericTypeImpl asGenericType() {
    if (myNamedArray != null) {
      return myNamedArray;
    }

    myNamedArray = JSArrayType.GenericArrayBuilder.getGenericType(this, myType);

    return myNamedArray;
  }

  public JSArrayTypeImpl(@Nullable JSType _type, @NotNull JSTypeSource typeSource) {
    super(typeSource);

    // This guarantees myType is never null; in a TypeScript scope, for example, a null element
    // prints as "any[]", and elsewhere as "*[]".
    myType = _type != null ? _type : JSAnyType.get(typeSource.getScope(), false);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor typeProcessor) {
    myType.accept(typeProcessor);
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // In ECMA mode the CODE format drops the element type entirely.
    if (format == TypeTextFormat.CODE && isEcma()) {
      return "Array";
    }

    // If the element text T needs wrapping the result is "(T)[]"; otherwise it is "T[]".
    final boolean useBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
    final StringBuilder builder = new StringBuilder();
    if (useBrackets) {
      builder.append("(");
    }
    builder.append(myType.getTypeText(format));
    if (useBrackets) {
      builder.append(")");
    }
    builder.append("[]");

    final String result = builder.toString();
    return result;
  }

  @NotNull
  @Override
  public String getTypeId() {
    // Unlike the hash-based ids of the other types, this id is derived from the element's id, so
    // arrays whose elements share an id also share one.
    String result = "#array#" + myType.getTypeId();
    return result;
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    // Only ECMA arrays resolve; "Array" is looked up in the scope, and the result is null if the
    // lookup does not give a JSClass.
    if (!isEcma()) return null;

    PsiElement type = JSResolveUtil.findType("Array", getScope(), true);
    return type instanceof JSClass ? (JSClass)type : null ;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType rightType, @Nullable final ProcessingContext context) {
    // Only element types are compared, so T[] accepts U[] whenever T accepts U.
    if (rightType instanceof JSArrayTypeImpl) {
      return myType.isDirectlyAssignableType(((JSArrayTypeImpl)rightType).getType(), context);
    }

    if (rightType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)rightType;
      // A generic like Array<U> is checked by its single argument U; any other generic goes
      // through this type's own generic form.
      if (isGenericArray(genericType)) {
        return myType.isDirectlyAssignableType(genericType.getArguments().get(0), context);
      }

      return asGenericType().isDirectlyAssignableType(rightType, context);
    }

    // Any primitive array type is accepted without inspecting its contents.
    if (rightType instanceof JSPrimitiveArrayType) {
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(rightType, context);
  }

  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull final JSType elementType,
                                                                           @Nullable final ProcessingContext context) {
    JSTypeCastUtil.AssignableResult superResult = super.isDirectlyAssignableTypeCommon(elementType, context);
    // A strict answer from the base class stands. Otherwise the generic form's answer is made
    // strict and returned in place of the base's answer.
    if (superResult.isStrict()) {
      return superResult;
    }

    JSTypeCastUtil.AssignableResult genericResult =
      JSTypeCastUtil.toStrictAssignable(asGenericType().isDirectlyAssignableType(elementType, context));

    return genericResult;
  }

  public static boolean isGenericArray(JSGenericTypeImpl genericType) {
    // Array<number> qualifies; a generic with zero or two arguments, or one whose base is not a
    // primitive array type, does not.
    return genericType.getType() instanceof JSPrimitiveArrayType && genericType.getArguments().size() == 1;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType rightType, @Nullable final ProcessingContext context, boolean allowResolve) {
    if (rightType instanceof JSArrayTypeImpl) {
      // When the element types differ, control falls through and ends at the final false.
      if (myType.isEquivalentTo(((JSArrayTypeImpl)rightType).getType(), context, allowResolve)) return true;
    }

    if (rightType instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)rightType;
      if (isGenericArray(genericType)) {
        return myType.isEquivalentTo(genericType.getArguments().get(0), context, allowResolve);
      }

      return asGenericType().isEquivalentTo(rightType, context, allowResolve);
    }

    // Primitive array types reach this point, so they are never equivalent to this type even
    // though they are assignable to it.
    return false;
  }

  @NotNull
  public JSType getType() {
    JSType type = myType;

    return type;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> performTransform) {
    final JSType componentType = getType();
    final JSType transformedValue = JSTypeUtils.transformTypeHierarchySafe(componentType, performTransform);
    // The identity test returns this when the transform leaves the element unchanged, which avoids
    // building a new array.
    if (componentType == transformedValue) {
      return this;
    }

    JSArrayTypeImpl result = new JSArrayTypeImpl(transformedValue, getSource());
    return result;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    // The cached generic form is not copied; the new instance rebuilds it on demand.
    JSArrayTypeImpl result = new JSArrayTypeImpl(getType(), newSource);
    return result;
  }
}
