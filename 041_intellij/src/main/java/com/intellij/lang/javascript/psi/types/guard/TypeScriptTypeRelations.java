/*
 * Static helpers that decide how TypeScript types relate to one another: nominal derivation,
 * structural subtyping and assignability, comparability, and picking the better of two types. They
 * also reshape types by pruning union members, filtering, mapping or expanding members, and
 * turning enums into unions of their members. Assignability, comparability and subtyping all reach
 * isTypeRelatedTo, which normalizes literal types and then calls the target's
 * isDirectlyAssignableType. Subtype checks need a ProcessingContext from
 * JSTypeComparingContextService.getSubtypingProcessingContext, because isTypeSubtypeOf asserts
 * that the subtyping key is present. The only other shared state is the per-type cache slot used
 * for enum-to-union conversion.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformerResolvedIdBase;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCache;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutionContextImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptTypeHelper;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeRelations {
  /**
   * Cache slot on each enum type, under which getAsUnionTypeIfEnumWithLiterals keeps the union it
   * built through getLocalCachedType.
   */
  private static final JSType.LocalTypeKey ENUM_VALUES_UNION_TYPE_KEY = JSType.createLocalTypeKey("enum.values.union.type");

  /**
   * A union source must have every member derived from the base, and a union base needs only one
   * member to match. The source is unpacked first, so (A|B) against (C|D) asks whether A and B
   * each derive from C or D. Mapped, generic-parameter and conditional sources are replaced by
   * their base constraint and checked again. Named sources go to hasBaseType, and any other source
   * gives false.
   */
  public static boolean isTypeDerivedFrom(@Nullable JSType type, @Nullable JSType checkBase, @NotNull PsiElement context) {
    if (type instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)type).getTypes()).allMatch(el -> isTypeDerivedFrom(el, checkBase, context));
    }
    else if (checkBase instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)checkBase).getTypes()).anyMatch(el -> isTypeDerivedFrom(type, el, context));
    }
    else if (type != null && isInstantiableNonPrimitive(type)) {
      return isTypeDerivedFrom(JSTypeGuardUtil.getBaseConstraintOfType(type, context), checkBase, context);
    }
    else if (type instanceof JSNamedType) {
      return hasBaseType((JSNamedType)type, checkBase);
    }

    return false;
  }

  @Contract("!null, _ -> !null")
  public static JSType subtypeReduction(@Nullable JSType type, @NotNull PsiElement context) {
    if (!(type instanceof JSUnionType)) return type;

    List<JSType> types = ((JSUnionType)type).getTypes();

    // A union whose members are all literals of one enum is returned unchanged, which skips the
    // quadratic comparison below.
    if (isSubsetOfOneEnumLiteral(types)) {
      return type;
    }

    // This context carries the subtyping key that isTypeSubtypeOf asserts on.
    final ProcessingContext subtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(context);
    List<JSType> result = new ArrayList<>(types);
    int count = 0;
    // Members already removed are never used as the supertype. So two members that are subtypes of
    // each other cannot both drop out, and one of them survives.
    HashSet<JSType> removed = new HashSet<>();

    // Walking from the end keeps result aligned with types: earlier removals happened at higher
    // indices, so result.remove(i) still removes type1.
    for (int i = types.size() - 1; i >= 0; i--) {
      JSType type1 = types.get(i);

      for (JSType type2 : types) {
        if (type1 == type2 || removed.contains(type2)) continue;

        // Fires after exactly 100,000 comparisons when the estimated total for the whole union
        // exceeds 1,000,000. It then returns the union reduced so far.
        if (count == 100000 && (double)count / (types.size() - i) * types.size() > 1000000) return getUnionType(result, type.getSource());

        ++count;

        if (isTypeSubtypeOf(type1, type2, subtypingProcessingContext)) {
          // When both types resolve to real classes, structural subtyping is not enough and the
          // member is removed only if it nominally derives from the other. Otherwise the
          // structural result alone removes it.
          if (!isClassType(type1) || !isClassType(type2) || isTypeDerivedFrom(type1, type2, context)) {
            result.remove(i);
            removed.add(type1);
            // Once removed, type1 needs no further comparisons.
            break;
          }
        }
      }
    }

    // Returns the same instance when nothing was pruned, so callers can test for change by
    // identity.
    return result.size() == types.size() ? type : getUnionType(result, type.getSource());
  }

  /**
   * True only if the type resolves to at least one declaration that is a class and not an
   * interface.
   */
  private static boolean isClassType(@NotNull final JSType type) {
    if (!(type instanceof JSResolvableType)) return false;

    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    final Collection<JSClass> classes = info.getDeclarationsOfType(JSClass.class);

    return !classes.isEmpty() && classes.stream().anyMatch(el -> !el.isInterface());
  }

  /**
   * True only when every member resolves to an enum literal whose base enum is equivalent to the
   * first member's. For example, [E.A, E.B] gives true, while [E.A, F.X] or [E.A, string] give
   * false. The list must be non-empty, since get(0) is called unconditionally.
   */
  private static boolean isSubsetOfOneEnumLiteral(@NotNull final List<JSType> types) {
    JSType firstType = types.get(0);
    if (firstType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)firstType).resolveType();
      if (resolvedTypeInfo.isEnumLiteral()) {
        final JSType baseEnumType = TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)firstType);
        for (int i = 1; i < types.size(); i++) {
          final JSType nextType = types.get(i);
          if (nextType instanceof JSResolvableType) {
            resolvedTypeInfo = ((JSResolvableType)nextType).resolveType();

            if (resolvedTypeInfo.isEnumLiteral()) {
              final JSType nextBaseEnumType = TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)nextType);
              if (!baseEnumType.isEquivalentTo(nextBaseEnumType, null, true)) return false;
              continue;
            }
            return false;
          }
          return false;
        }
        return true;
      }
      return false;
    }
    return false;
  }


  /**
   * checkBase is passed as the target and type as the source of the class-assignability check. For
   * an intersection base, one matching member is enough. Any other kind of base gives false.
   */
  public static boolean hasBaseType(@NotNull JSNamedType type, @Nullable JSType checkBase) {
    if (checkBase instanceof JSNamedType) {
      return TypeScriptTypeHelper.areNamedTypesClassAssignable((JSNamedType)checkBase, type).isAssignable();
    }
    else if (checkBase instanceof JSIntersectionTypeImpl) {
      return StreamEx.of(((JSIntersectionTypeImpl)checkBase).getTypes()).anyMatch(el -> hasBaseType(type, el));
    }
    else {
      return false;
    }
  }

  /**
   * A null on either side gives false. Otherwise this runs the same relation as assignability, and
   * the required context makes it use subtyping rules.
   */
  public static boolean isTypeSubtypeOf(@Nullable final JSType source, @Nullable final JSType targetType, @NotNull ProcessingContext processingContext) {
    if (source == null || targetType == null) return false;

    assert processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
    return isTypeRelatedTo(source, targetType, processingContext);
  }

  /**
   * Symmetric: true if either direction is comparable.
   */
  public static boolean areTypesComparable(final @Nullable JSType a, final @Nullable JSType b, @Nullable ProcessingContext processingContext) {
    return isTypeComparableTo(a, b, processingContext) || isTypeComparableTo(b, a, processingContext);
  }

  /**
   * If no member of a union side matches, control still falls through to a final check of the
   * whole a against b.
   */
  public static boolean isTypeComparableTo(final @Nullable JSType a, final @Nullable JSType b, @Nullable final ProcessingContext processingContext) {
    if (a instanceof JSUnionType) {
      for (JSType member : ((JSUnionType)a).getTypes()) {
        if (isTypeComparableTo(member, b, processingContext)) return true;
      }
    }
    else if (b instanceof JSUnionType) {
      for (JSType member : ((JSUnionType)b).getTypes()) {
        if (isTypeRelatedTo(a, member, processingContext)) return true;
      }
    }

    return isTypeRelatedTo(a, b, processingContext);
  }

  @NotNull
  public static JSType mapType(@NotNull JSType type, final Function<? super JSType, ? extends JSType> function) {
    // A never type is returned untouched, so the function is not applied to it. A non-union gets
    // the function once, and a union gets it once per member.
    if (type instanceof TypeScriptNeverJSTypeImpl) return type;
    if (!(type instanceof JSUnionType)) return function.fun(type);

    return ((JSUnionType)type).transformTypes(function::fun);
  }

   /**
    * Same relation as isTypeRelatedTo, with no subtyping context required.
    */
   public static boolean isTypeAssignableTo(final @Nullable JSType source, final @Nullable JSType typeFirst, @Nullable final ProcessingContext processingContext) {
    return isTypeRelatedTo(source, typeFirst, processingContext);
  }

  /**
   * Removes one level of decoration, then replaces exotic string literals with their simple
   * literal form.
   */
  public static JSType getCanonicalType(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return getCanonicalTypeForExoticLiterals(type);
  }

  @Contract("!null->!null")
  public static JSType getCanonicalTypeForExoticLiterals(@Nullable JSType type) {
    if (type instanceof JSExoticStringLiteralType) {
      return ((JSExoticStringLiteralType)type).asSimpleLiteralType();
    }
    return type;
  }

  /**
   * A null target gives false. Both sides are first unwrapped, made canonical and stripped of
   * literal widening, so the check compares regular types.
   */
  public static boolean isTypeRelatedTo(@Nullable final JSType a, @Nullable final JSType b, @Nullable final ProcessingContext context) {
    if (b == null) return false;

    final JSType targetType = getRegularTypeOfLiteralType(b);
    return targetType.isDirectlyAssignableType(getRegularTypeOfLiteralType(a), context);
  }

  /**
   * Looser than isTypeAssignableTo: a union source needs only one assignable member, not all of
   * them.
   */
  public static boolean typeMaybeAssignableTo(@Nullable JSType a, @Nullable JSType b, @Nullable ProcessingContext context) {
    if (a instanceof JSUnionType) {
      return ((JSUnionType)a).getTypes().stream().anyMatch(el -> typeMaybeAssignableTo(el, b, context));
    }

    return isTypeAssignableTo(a, b, context);
  }

  @Contract( value = "!null -> !null; null -> null")
  public static JSType expandAndOptimizeTypeRecursive(@Nullable JSType type) {
    if (type == null) return null;

    return type.substitute();
  }

  @Deprecated
  @Contract( value = "!null -> !null")
  public static JSType expandAliasesRecursive(@Nullable JSType originalType) {
    if (originalType == null) return null;

    if (originalType instanceof JSEvaluableOnlyType) return originalType;

    final JSType substitutedType = originalType.substitute(new JSTypeSubstitutionContextImpl());
    return substitutedType == null ? JSAnyType.get(originalType.getSource()) : substitutedType;
  }

  /**
   * Exactly these three kinds are treated as instantiable non-primitives. isTypeDerivedFrom
   * replaces them with their base constraint.
   */
  public static boolean isInstantiableNonPrimitive(@NotNull JSType type) {
    return type instanceof TypeScriptMappedJSTypeImpl || type instanceof JSGenericParameterImpl || type instanceof
      TypeScriptConditionalTypeJSTypeImpl;
  }

  public static boolean isInstantiablePrimitive(@NotNull JSType type) {
    return type instanceof JSKeyofType;
  }

  public static boolean isInstantiable(@NotNull JSType type) {
    return isInstantiableNonPrimitive(type) || isInstantiablePrimitive(type);
  }

  @Nullable
  public static JSType expandUnionOrIntersectionType(@NotNull JSType originalType, @NotNull final JSTypeSubstitutionContext context) {
    final List<JSType> types = ((JSUnionOrIntersectionType)originalType).getTypes();
    List<JSType> expandedTypes = types.stream().map(context::substituteNested).filter(el -> el != null).collect(Collectors.toList());

    final int expandedSize = expandedTypes.size();
    if (types.size() != expandedSize) {
      if (expandedSize == 0) return null;
      if (expandedSize == 1) return expandedTypes.get(0).copyWithStrict(false);

      return createTypeBy(originalType, expandedTypes).copyWithStrict(false);
    }

    if (ContainerUtil.equalsIdentity(types, expandedTypes)) return originalType;
    return createTypeBy(originalType, expandedTypes);
  }

  @NotNull
  public static JSType getKeyOfConstraintType(@Nullable final PsiElement context) {
    final JSTypeSource source = context == null ? JSTypeSource.EMPTY_TS : JSTypeSourceFactory.createTypeSource(context, true);
    TypeScriptConfig config = context == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    if (config != null && config.keyofStringsOnly()) {
      return JSNamedTypeFactory.createType("string", source, JSContext.INSTANCE);
    }

    List<JSType> types = ContainerUtil.map(JSCommonTypeNames.KEYOF_TYPES, name -> JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE));
    return new JSCompositeTypeImpl(source, types);
  }

  @NotNull
  private static JSType createTypeBy(@NotNull JSType originalType, @NotNull List<JSType> expandedTypes) {
    if (originalType instanceof JSContextualUnionTypeImpl) return new JSContextualUnionTypeImpl(originalType.getSource(), expandedTypes);
    else if (originalType instanceof JSCompositeTypeImpl) return new JSCompositeTypeImpl(originalType.getSource(), expandedTypes);
    else if (originalType instanceof JSIntersectionTypeImpl) return new JSIntersectionTypeImpl(originalType.getSource(), expandedTypes);

    return originalType;
  }


  @NotNull
  public static JSType filterType(@Nullable JSType type, @NotNull Predicate<? super JSType> filter, @NotNull PsiElement context) {
    if (type == null) return new TypeScriptNeverJSTypeImpl(JSTypeSourceFactory.createTypeSource(context, true));

    if (type instanceof JSDecoratedType) {
      final JSDecoratedType decoratedType = (JSDecoratedType)type;
      final JSType originalType = decoratedType.getOriginalType();

      JSType filteredOriginal = filterType(originalType, filter, context);
      if (filteredOriginal instanceof TypeScriptNeverJSTypeImpl) return filteredOriginal;
      if (filteredOriginal == originalType) return type;

      return new JSDecoratedTypeImpl(type.getSource(), filteredOriginal, decoratedType.getDecorations());
    }

    if (type instanceof JSUnionType) {
      final List<JSType> types = ((JSUnionType)type).getTypes();
      final List<JSType> resultTypes = ContainerUtil.filter(types, el -> filter.apply(el));

      if (types.size() == resultTypes.size()) return type;

      return getUnionType(resultTypes, type.getSource());
    }

    return filter.apply(type) ? type : new TypeScriptNeverJSTypeImpl(type.getSource());
  }

  @Contract("!null -> !null")
  public static JSType getAsUnionTypeIfEnumWithLiterals(@Nullable JSType type) {
    if (!(type instanceof JSResolvableType) || !type.isTypeScript()) return type;

    final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    if (info.isEnumWithLiteralValues()) {
      return type.getLocalCachedType(() -> {
        JSType unionType = createEnumValuesUnionType(type, info);
        return unionType == null ? type : unionType;
      }, ENUM_VALUES_UNION_TYPE_KEY);
    }
    else {
      return type;
    }
  }

  @NotNull
  public static JSType getUnionType(@NotNull Collection<? extends JSType> resultTypes, @NotNull JSTypeSource source) {
    return JSCompositeTypeImpl.getCommonType(resultTypes, source, true);
  }

  @Contract("!null -> !null")
  public static JSType getRegularTypeOfLiteralType(@Nullable JSType type) {
    if (type instanceof JSWrapperType) {
      type = ((JSWrapperType) type).getOriginalType();
    }

    type = getCanonicalTypeForExoticLiterals(type);
    if (type instanceof JSLiteralType && ((JSLiteralType) type).allowWidening()) {
      return ((JSLiteralType) type).copyWithAllowWidening(false);
    }
    
    return type;
  }

  @Nullable
  public static JSType createEnumValuesUnionType(@NotNull JSType elementType,
                                                 @NotNull JSResolvedTypeInfo resolvedType) {
    // Builds one named type per field of every matching enum declaration, named as the element
    // type's text plus "." and the field name. For element text Color with fields Red and Green,
    // the result is Color.Red | Color.Green. Returns null when there are no enum declarations or
    // no fields.
    final Collection<TypeScriptEnum> enums = resolvedType.getDeclarationsOfType(TypeScriptEnum.class);
    if (enums.isEmpty()) return null;

    List<JSType> combinedTypeMembers = ContainerUtil.newSmartList();

    for (TypeScriptEnum enumDeclaration : enums) {
      for (JSElement member : enumDeclaration.getFields()) {
        combinedTypeMembers.add(JSNamedTypeFactory.createType(elementType.getTypeText() + "." + member.getName(),
                                                              JSTypeSourceFactory.createTypeSource(member, true),
                                                              JSTypeContext.INSTANCE, false));
      }
    }

    return combinedTypeMembers.isEmpty() ? null : new JSCompositeTypeImpl(JSTypeSourceFactory
                                                                            .createTypeSource(elementType.getSourceElement(),
                                                                                              true),
                                                                          combinedTypeMembers);
  }

  @Nullable
  public static JSType getBestChoiceType(@Nullable final JSType a, @Nullable final JSType b, @NotNull final PsiElement context) {
    if (a == null) return b;
    if (b == null) return a;

    if (a instanceof JSAnyType) return replaceTypeSourceByNotStrict(b);
    if (b instanceof JSAnyType) return replaceTypeSourceByNotStrict(a);

    if (!DialectDetector.isTypeScript(context)) {
      return JSTypeUtils.getCommonType(a, b, DialectDetector.dialectOfElement(context), true);
    }

    final ProcessingContext processingContextWithCache = JSTypeComparingContextService.getProcessingContextWithCache(context);
    // When assignability holds in only one direction, the type that accepts the other wins. For a
    // = string and b = the literal "x", only b to a holds, so a is returned.
    final boolean to1 = isTypeAssignableTo(a, b, processingContextWithCache);
    final boolean to2 = isTypeAssignableTo(b, a, processingContextWithCache);

    if (to2 && !to1) return a;
    if (to1 && !to2) return b;

    // Reached when the types are assignable both ways or neither way. Subtyping breaks the tie,
    // and the common type is the last resort.
    final ProcessingContext subtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(context);

    if (isTypeSubtypeOf(a, b, subtypingProcessingContext)) return a;
    if (isTypeSubtypeOf(b, a, subtypingProcessingContext)) return b;

    return JSTypeUtils.getCommonType(a, b, DialectDetector.dialectOfElement(context), true);
  }

  @NotNull
  private static JSType replaceTypeSourceByNotStrict(JSType partType) {
    return JSTypeUtils.copyWithStrictRecursive(partType, false);
  }

  public static boolean checkEnumTypeForPrimitive(@NotNull JSResolvedTypeInfo resolvedType,
                                                  @NotNull Class<?> primitiveClass) {
    // True when the enum constant's expanded type is an instance of the given type class.
    return primitiveClass.isInstance(resolvedType.getEnumConstValue().getExpandedJSType(null));
  }

  @NotNull
  public static ThreeState areExplicitAssignableByNames(@NotNull String lText, @NotNull String rText) {
    switch (lText) {
      case "Array":
        return "ReadonlyArray".equals(rText)
               ? ThreeState.NO
               : ThreeState.UNSURE;
      case "ReadonlyArray":
        return "Array".equals(rText)
               ? ThreeState.YES
               : ThreeState.UNSURE;
      case "ArrayLike":
      case "ConcatArray":
        return JSCommonTypeNames.ARRAY_LIKE_CLASSES.contains(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "PromiseLike":
        return "Promise".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "Iterable":
        return "ReadonlyArray".equals(rText) ||
               "Array".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
    }
    return ThreeState.UNSURE;
  }

  @NotNull
  public static JSCacheableTypeTransformerResolvedIdBase genericParametersToAnyTransformer() {
    return new JSCacheableTypeTransformerResolvedIdBase() {
      @NotNull
      @Override
      public JSType fun(@NotNull JSType jsType) {
        return jsType instanceof JSGenericParameterImpl ? JSAnyType.get(jsType.getSource()) : jsType;
      }
    };
  }
}
