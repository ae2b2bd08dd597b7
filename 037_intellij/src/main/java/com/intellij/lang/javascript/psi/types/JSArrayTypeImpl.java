/*
 * Models an array type whose element type is held in one field, which falls back to the any type
 * when none is given. Its text is the element text followed by "[]", or just "Array" in code form
 * for ECMA sources. Assignability and equivalence compare element types directly against other
 * array types, or against single-argument generics over the primitive array type. In other cases
 * they defer to a generic form that asGenericType builds and caches under a key. Hierarchy
 * transforms build a new instance only when the element type changes.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayTypeImpl extends JSTypeBaseImpl
    implements JSArrayType, JSType.CompositeStructure, JSNamespace {
  /**
   * Key passed to getLocalCachedType, so that asGenericType reuses its generic form instead of
   * rebuilding it on every call.
   */
  private static final Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> GENERIC_ARRAY_KEY = Key.create("js.array.generic.type");

  @NotNull
  @Override
  public JSGenericTypeImpl asGenericType() {
    // The cast relies on the builder returning a JSGenericTypeImpl; any other result would throw
    // ClassCastException here.
    return (JSGenericTypeImpl)getLocalCachedType(() -> JSArrayType.GenericArrayBuilder.getGenericType(this, myType), GENERIC_ARRAY_KEY);
  }

  @NotNull
  private final JSType myType;

  public JSArrayTypeImpl(@Nullable JSType type, @NotNull JSTypeSource typeSource) {
    super(typeSource);
    // A null argument becomes the any type, so myType is never null and the methods below use it
    // without checks.
    myType = type != null ? type : JSAnyType.get(typeSource.getScope(), false);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // In ECMA code form the element type is dropped entirely.
    if (format == TypeTextFormat.CODE && isEcma()) return "Array";

    // With element text "T", the result is "(T)[]" when wrapping is needed and "T[]" otherwise.
    boolean wrapInBrackets = JSTypeUtils.isNeedWrapTypeForSerialization(myType);

    StringBuilder sb = new StringBuilder();
    if (wrapInBrackets) sb.append("(");
    sb.append(myType.getTypeText(format));
    if (wrapInBrackets) sb.append(")");
    sb.append("[]");
    return sb.toString();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash combines the class and the element's resolved hash, so two arrays whose elements
    // resolve alike get equal hashes.
    return Objects.hash(this.getClass(), myType.resolvedHashCode());
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    // Returns null for non-ECMA sources, and also when the Array lookup in scope finds nothing or
    // finds something other than a JSClass.
    if (!isEcma()) return null;
    final PsiElement clazz = JSResolveUtil.findType("Array", getScope(), true);
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSArrayTypeImpl) {
      return myType.isDirectlyAssignableType(((JSArrayTypeImpl)elementType).getType(), processingContext);
    } else if (elementType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)elementType;
      // For the Array<T> form only the single argument is compared, so T[] and Array<T> are
      // checked alike.
      if (isGenericArray(genericType)) {
        return myType.isDirectlyAssignableType(genericType.getArguments().get(0), processingContext);
      } else {
        // Any other generic, such as one over a different base or with a different argument count,
        // is checked against this array's generic form.
        return asGenericType().isDirectlyAssignableType(elementType, processingContext);
      }
    } else if (elementType instanceof JSPrimitiveArrayType) {
      // Any primitive array type is accepted without looking at its elements.
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @Nullable ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);

    // A strict answer from the base check is kept as it is; otherwise the generic form decides,
    // and its answer is made strict.
    if (assignableResult.isStrict()) return assignableResult;

    /* covers
       declare namespace foo {
        type T = Array;
        // same as declare namespace foo { type T = any[]; }
       }
       const t : foo.T = [];
*/

    return JSTypeCastUtil.toStrictAssignable(asGenericType().isDirectlyAssignableType(elementType, processingContext));
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    // The name is "Array" whatever the element type is.
    return JSQualifiedNameImpl.create("Array", null);
  }

  public static boolean isGenericArray(JSGenericTypeImpl genericType) {
    // True for a form like Array<string>; Array with zero or two arguments gives false.
    return genericType.getType() instanceof JSPrimitiveArrayType && genericType.getArguments().size() == 1;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // A matching array returns true here; a mismatching one is not a generic, so it falls through
    // to false.
    if (type instanceof JSArrayTypeImpl && myType.isEquivalentTo(((JSArrayTypeImpl)type).getType(), processingContext, allowResolve)) return true;
    if (type instanceof JSGenericTypeImpl) {
      if (isGenericArray((JSGenericTypeImpl)type)) {
        return myType.isEquivalentTo(((JSGenericTypeImpl)type).getArguments().get(0), processingContext, allowResolve);
      } else {
        return asGenericType().isEquivalentTo(type, processingContext, allowResolve);
      }
    }
    return false;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType oldComponentType = getType();
    final JSType newComponentType = JSTypeUtils.transformTypeHierarchySafe(oldComponentType, childTransform);
    // Comparing by identity lets an unchanged element return this, with its source kept.
    return oldComponentType == newComponentType ? this : new JSArrayTypeImpl(newComponentType, getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSArrayTypeImpl(getType(), source);
  }
}
