/*
 * Static predicates that relate two possibly null types as subtype, instance, comparable,
 * assignable or subset. The assignability-style checks mostly delegate to one type's
 * isDirectlyAssignableType and pass the caller's ProcessingContext through. The subset checks use
 * isEquivalentTo instead and flatten a composite target into its member list. No state is kept, so
 * the methods can be called in any order.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptTypeHelper;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeRelations {

  public static boolean isTypeIdenticalTo(@Nullable JSType source,
                                          @Nullable JSType target,
                                          @Nullable ProcessingContext context) {
    return false;
  }

  public static boolean isTypeSubtypeOf(@Nullable JSType source,
                                        @Nullable JSType target,
                                        @Nullable ProcessingContext context) {
    // When both sides are JSTypeImpl, the check tries equivalence first and then class
    // assignability. The target is passed as the first argument to areNamedTypesClassAssignable,
    // and this branch ignores the context.
    if (source instanceof JSTypeImpl && target instanceof JSTypeImpl) {
      return source.isEquivalentTo(target, null) ||
             TypeScriptTypeHelper.areNamedTypesClassAssignable((JSTypeImpl)target, (JSTypeImpl)source).isAssignable();
    }

    // A null target accepts nothing, so the check never reaches a method call on null.
    if (target == null) {
      return false;
    }

    return target.isDirectlyAssignableType(source, context);
  }

  public static boolean isTypeInstanceOf(@Nullable JSType source,
                                         @Nullable JSType target,
                                         @Nullable ProcessingContext context) {
    return isTypeSubtypeOf(source, target, context);
  }

  public static boolean areTypesComparable(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable ProcessingContext context) {
    // Comparability holds if assignability holds in either direction; for example, a subtype and
    // its supertype are comparable both ways round.
    return isTypeComparableTo(type1, type2, context) ||
           isTypeComparableTo(type2, type1, context);
  }

  public static boolean isTypeComparableTo(@Nullable JSType source,
                                           @Nullable JSType target,
                                           @Nullable ProcessingContext context) {
    return target != null && target.isDirectlyAssignableType(source, context);
  }

  public static boolean compareTypesAssignable(@Nullable JSType source,
                                               @Nullable JSType target,
                                               @Nullable ProcessingContext context) {
    // Unlike isTypeAssignableTo, this asks the source whether the target can be assigned to it, so
    // the roles of the two arguments are swapped.
    return source != null && source.isDirectlyAssignableType(target, context);
  }

  public static boolean isTypeAssignableTo(@Nullable JSType source,
                                           @Nullable JSType target,
                                           @Nullable ProcessingContext context) {
    return target != null && target.isDirectlyAssignableType(source, context);
  }

  public static boolean isTypeSubsetOf(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // Two nulls count as a subset of each other, while a single null gives false.
    if (source == null || target == null) return source == target;
    if (source.isEquivalentTo(target, context)) return true;
    // Beyond equivalence, only a composite target can hold the source as a subset; any other
    // target gives false.
    if (target instanceof JSCompositeTypeImpl) {
      return isTypeSubsetOfUnionType(source, (JSCompositeTypeImpl)target, context);
    }

    return false;
  }

  public static boolean isTypeSubsetOfUnionType(@NotNull JSType source,
                                                @NotNull JSCompositeTypeImpl target,
                                                @Nullable ProcessingContext context) {
    List<JSType> types = target.getTypes();
    // A composite source is a subset only if every one of its members is equivalent to some target
    // member. A source with no members passes vacuously.
    if (source instanceof JSCompositeTypeImpl) {
      List<JSType> subTypes = ((JSCompositeTypeImpl)source).getTypes();
      for (JSType type : subTypes) {
        if (!containsType(types, type, context)) {
          return false;
        }
      }
      return true;
    }
    return containsType(types, source, context);
  }

  public static boolean containsType(@NotNull List<JSType> types,
                                     @NotNull JSType sourceType,
                                     @Nullable ProcessingContext context) {
    // Membership uses equivalence rather than assignability, and an empty list never matches.
    return types.stream().anyMatch(el -> el.isEquivalentTo(sourceType, context));
  }
}
