/*
 * Models an array type that holds only its component type. The type text, class lookup,
 * equivalence and the common assignability cases are handled here from that component. Any other
 * assignability check goes to a generic-type form of the same array, which is built on the first
 * call and then cached. The copy methods build new instances, so a copy never shares that cached
 * form.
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

/**
 * This is shortcut-implementation of JS[].: it only stores the component type,
 * rest supported by delegation to asGenericType
 */
public class JSArrayTypeImpl extends JSTypeBaseImpl
  implements JSArrayType, JSType.CompositeStructure {

  /**
   * Never null: the constructor puts an any type, taken from the source's scope, in place of a
   * null component.
   */
  @NotNull
  private final JSType myType;

  @SuppressWarnings({"RedundantFieldInitialization"})
  @Nullable
  private JSGenericTypeImpl myNamedArray = null;

  @NotNull
  public JSGenericTypeImpl asGenericType() {
    // Built once by GenericArrayBuilder and then reused, so later calls return the same instance.
    if (myNamedArray != null) return myNamedArray;
    myNamedArray = GenericArrayBuilder.getGenericType(this, myType);

    return myNamedArray;
  }

  public JSArrayTypeImpl(final JSType type, @NotNull JSTypeSource typeSource) {
    super(typeSource);
    myType = type != null ? type : JSAnyType.get(typeSource.getScope(), false);
  }

  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
  }

  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // In code format an ECMA array loses its component and prints as "Array". Otherwise the
    // component text gets "[]" appended, for example "int" becomes "int[]".
    if (format == TypeTextFormat.CODE && isEcma()) {
      return "Array";
    }
    return myType.getTypeText(format) + "[]";
  }

  @Nullable
  public JSClass resolveClass() {
    // Only ECMA arrays resolve to a class. It must be named "Array" in this scope, and the result
    // is null if the lookup finds anything that is not a JSClass.
    if (!isEcma()) {
      return null;
    }
    final PsiElement element = JSResolveUtil.findType("Array", getScope(), true);
    if (element instanceof JSClass) {
      return (JSClass)element;
    }
    return null;
  }

  public boolean isDirectlyAssignableType(@Nullable final JSType rType, @Nullable final ProcessingContext context) {
    // Another shortcut array is assignable when its component is assignable to this component.
    if (rType instanceof JSArrayTypeImpl) {
      return myType.isDirectlyAssignableType(((JSArrayTypeImpl)rType).getType(), context);
    }
    else if (rType instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)rType;

      // A generic whose base is a primitive array and which has one argument is the same array in
      // long form, so only its argument is compared with the component.
      if (isGenericArray(genericType)) {
        return myType.isDirectlyAssignableType(genericType.getArguments().get(0), context);
      }
      return asGenericType().isDirectlyAssignableType(rType, context);
    } else if (rType instanceof JSPrimitiveArrayType) {
      // A bare primitive array is accepted without any check on its component.
      return true;
    }

    return asGenericType().isDirectlyAssignableType(rType, context);
  }

  /**
   * True only for a generic type whose base is a primitive array and which has exactly one type
   * argument.
   */
  public static boolean isGenericArray(final JSGenericTypeImpl genericType) {
    return genericType.getType() instanceof JSPrimitiveArrayType && genericType.getArguments().size() == 1;
  }

  public boolean isEquivalentTo(@Nullable final JSType _t, @Nullable final ProcessingContext context) {
    // Only another shortcut array can be equivalent. A generic array form with an equal argument
    // still returns false here.
    if (!(_t instanceof JSArrayTypeImpl)) return false;

    final JSType t = ((JSArrayTypeImpl)_t).getType();

    return myType.isEquivalentTo(t, context);
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform, @Nullable JSTypeSource newSource) {
    // Transforms the component type recursively and keeps the copy's source as chosen by
    // getSourceForCopy.
    return new JSArrayTypeImpl(JSTypeUtils.transformTypeHierarchySafe(getType(), childTransform, newSource), getSourceForCopy(newSource));
  }

  @NotNull
  @Override
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSArrayTypeImpl(getType(), source);
  }
}
