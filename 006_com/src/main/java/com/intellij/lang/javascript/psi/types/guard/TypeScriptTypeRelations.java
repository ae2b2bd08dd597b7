/*
 * Static helpers decide how TypeScript types relate to each other: subtype, assignable, comparable
 * and derived. They also reshape types by filtering, reducing and expanding unions. Most relation
 * checks end in isTypeRelatedTo, which normalizes literal types on both sides and then asks the
 * target's isDirectlyAssignableType. Union handling is layered around it by splitting on members.
 * subtypeReduction and getBestChoiceType build on reduceBySubtyping, which needs a subtyping
 * ProcessingContext obtained for the element from JSTypeComparingContextService. Enum and boolean
 * types can be expanded into unions of their literal members, and the enum union is cached on the
 * type under a local key.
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformerResolvedIdBase;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSContextualUnionType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCache;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutionContextImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptTypeHelper;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeRelations {

  /**
   * Key under which getAsUnionTypeIfEnumWithLiterals caches the enum member union on the enum type
   * itself, so repeated calls can reuse it through getLocalCachedType.
   */
  private static final JSType.LocalTypeKey ENUM_VALUES_UNION_TYPE_KEY = JSType.createLocalTypeKey("enum.values.union.type");

  /** Whether the type is a template literal type, a pattern of strings such as `id-${number}`. */
  public static boolean isPatternLiteralType(@NotNull JSType type) {
    return type instanceof com.intellij.lang.javascript.psi.types.JSTemplateLiteralType;
  }

  /**
   * Unions are split first. A union source must derive from every target, while a union target
   * needs only one matching member. The source check comes first, so with unions on both sides
   * each source member is tested against the whole target union. Mapped, generic-parameter and
   * conditional sources are replaced by their base constraint and retried. Named sources go to
   * hasBaseType, and null or any other kind gives false.
   */
  public static boolean isTypeDerivedFrom(final @Nullable JSType source, final @Nullable JSType target, @NotNull PsiElement context) {
    if (source instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)source).getTypes()).allMatch((el) -> isTypeDerivedFrom(el, target, context));
    }
    else if (target instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)target).getTypes()).anyMatch((el) -> isTypeDerivedFrom(source, el, context));
    }

    if (source != null && isInstantiableNonPrimitive(source)) {
      JSType constraintOfType = JSTypeGuardUtil.getBaseConstraintOfType(source, context);
      // A null constraint ends in false through the null-source paths of the recursive call.
      return isTypeDerivedFrom(constraintOfType, target, context);
    } else if (source instanceof JSNamedType) {
      return hasBaseType(((JSNamedType)source), target);
    }

    return false;
  }

  // removes union members that are subtypes of other members
  @Contract("!null, _ ->  !null")
  public static JSType subtypeReduction(@Nullable JSType type, @NotNull PsiElement context) {
    if(!(type instanceof JSUnionType)) return type;

    List<JSType> types = ((JSUnionType)type).getTypes();
    if(isSubsetOfOneEnumLiteral(types)) return type;
    List<JSType> result = new ArrayList<>(types);

    // When the scan gives up early, the partly reduced list is still rebuilt into a new union
    // rather than returning the original type.
    if(!reduceBySubtyping(context, types, result)) {
      return getUnionType(result, type.getSource());
    }

    return result.size() == types.size() ? type : getUnionType(result, type.getSource());
  }

  /**
   * Removes from result, in place, each member of types that is a subtype of another member not
   * yet removed. result must start as a copy of types in the same order, because removals use the
   * index i taken from types. Walking from the end keeps result.remove(i) correct, since earlier
   * removals only touched indices above i. Returns false only when the comparison budget is
   * exceeded.
   */
  public static boolean reduceBySubtyping(@NotNull PsiElement context, List<JSType> types, List<JSType> result) {
    ProcessingContext subtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(context);

    int count = 0;
    // Removed members are skipped as targets, so two mutually assignable members do not remove
    // each other. The later one goes, and the earlier one is kept when it is checked against it
    // afterwards.
    HashSet<JSType> removed = new HashSet<>();
    for(int i = types.size() - 1; i >= 0; i--) {
      JSType source = types.get(i);
      for(JSType target : types) {
        if (source == target || removed.contains(target)) continue;

        // The scan gives up after 100,000 comparisons when the estimated total for the whole union
        // exceeds 1,000,000. On giving up, result keeps whatever was removed so far.
        if (count == 100000 && (double)count / (types.size() - i) * types.size() > 1000000) return false;
        count++;

        if(isTypeSubtypeOf(source, target, subtypingProcessingContext)) {
          // A subtype is dropped unless both members resolve to non-interface classes. In that
          // case it must also derive nominally from the target, so structurally compatible but
          // unrelated classes both stay.
          if(!isClassType(source) || !isClassType(target) || isTypeDerivedFrom(source, target, context)) {
            // The break stops at the first target that absorbs this source, because a second
            // remove(i) would take out a different element.
            result.remove(i);
            removed.add(source);
            break;
          }
        }
      }
    }
    return true;
  }

  /**
   * True when the type resolves to at least one class declaration that is not an interface.
   * Non-resolvable types count as non-class.
   */
  private static boolean isClassType(@NotNull JSType type) {
    if(!(type instanceof JSResolvableType)) return false;

    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    Collection<JSClass> classes = info.getDeclarationsOfType(JSClass.class);
    return !classes.isEmpty() && classes.stream().anyMatch((el) -> !el.isInterface());
  }

  /**
   * True when every member is an enum literal type whose base enum type is equivalent to that of
   * the first member. Index 0 is read without a size check, so callers pass a non-empty list.
   */
  private static boolean isSubsetOfOneEnumLiteral(@NotNull List<JSType> types) {
    JSType first = types.get(0);
    if(!(first instanceof JSResolvableType)) return false;
    JSResolvedTypeInfo info = ((JSResolvableType)first).resolveType();
    if(!info.isEnumLiteral()) return false;

    JSType type = TypeScriptUtil.getBaseTypeOfEnumLiteralType(((JSResolvableType)first));

    for(int i = 1; i < types.size(); i++) {
      JSType next = types.get(i);
      if(!(next instanceof JSResolvableType)) return false;
      JSResolvedTypeInfo resolved = ((JSResolvableType)next).resolveType();
      if(!resolved.isEnumLiteral()) return false;

      JSType nextEnum = TypeScriptUtil.getBaseTypeOfEnumLiteralType(((JSResolvableType)next));

      if(!type.isEquivalentTo(nextEnum, null, true)) return false;
    }

    return true;
  }

  /**
   * A named base is checked by class assignability, with checkBase as the receiving side. An
   * intersection base succeeds if any of its parts is a base of type. Unions, null and other kinds
   * give false here, since union splitting happens in isTypeDerivedFrom.
   */
  public static boolean hasBaseType(@NotNull JSNamedType type, @Nullable JSType checkBase) {
    if (checkBase instanceof JSNamedType) {
      return TypeScriptTypeHelper.areNamedTypesClassAssignable((JSNamedType)checkBase, type).isAssignable();
    }
    else if (checkBase instanceof JSIntersectionType) {
      return StreamEx.of(((JSIntersectionType)checkBase).getTypes()).anyMatch((el) -> hasBaseType(type, el));
    }
    return false;
  }

  /**
   * Null on either side is never a subtype. The caller must pass a context that carries
   * SUBTYPING_CONTEXT, such as one from
   * JSTypeComparingContextService.getSubtypingProcessingContext; the assert checks this only when
   * assertions are enabled. The decision itself is the plain isTypeRelatedTo check.
   */
  public static boolean isTypeSubtypeOf(final @Nullable JSType source, final @Nullable JSType target,
                                        @NotNull ProcessingContext processingContext) {
    if (source == null || target == null) return false;
    assert processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
    return isTypeRelatedTo(source, target, processingContext);
  }

  /**
   * @return true if either type is comparable to the other
   */
  public static boolean areTypesComparable(final @Nullable JSType type1, final @Nullable JSType type2, @Nullable ProcessingContext context) {
    // Both directions are tried, so being comparable one way is enough.
    return isTypeComparableTo(type1, type2, context) || isTypeComparableTo(type2, type1, context);
  }

  /**
   * @param source - type of expression
   * @param target - type the source is compared with
   * @return true if both types are non-literal primitives (or the target is a boolean union) that may be coerced under ==
   */
  public static boolean isCoercibleUnderDoubleEquals(final @Nullable JSType source, final @Nullable JSType target) {
    if (source == null || target == null) return false;

    // Example: number compared with boolean is coercible. A string or number literal source is
    // not, and neither is any primitive literal target, except that a true | false union target
    // counts as boolean.
    return isCoercibleSource(source) && isCoercibleTarget(target);
  }

  /**
   * Only string and number literal types are excluded explicitly. Whether a boolean literal passes
   * depends on whether it is a JSBooleanType.
   */
  private static boolean isCoercibleSource(@NotNull JSType type) {
    return !(type instanceof JSStringLiteralTypeImpl) && !(type instanceof JSNumberLiteralTypeImpl) &&
           (type instanceof JSStringType ||
            type instanceof JSNumberType ||
            type instanceof JSBooleanType);
  }

  /**
   * Any primitive literal target is rejected unless the target is exactly a two-member union of
   * opposite boolean literals.
   */
  private static boolean isCoercibleTarget(@NotNull JSType type) {
    if(isBooleanUnionType(type)) return true;

    return !(type instanceof JSPrimitiveLiteralType) &&
           (type instanceof JSStringType ||
            type instanceof JSNumberType ||
            type instanceof JSBooleanType);
  }

  /**
   * A union source is comparable when any of its members is. Otherwise a union target needs a
   * member that source relates to. If no member matches, the whole pair is still tried, so the
   * union as a whole can succeed where no single member did.
   */
  public static boolean isTypeComparableTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    if (source instanceof JSUnionType) {
      for (JSType sourceSubType : ((JSUnionType)source).getTypes()) {
        if (isTypeComparableTo(sourceSubType, target, context)) {
          return true;
        }
      }
    }
    else if (target instanceof JSUnionType) {
      for (JSType targetSubType : ((JSUnionType)target).getTypes()) {
        if (isTypeRelatedTo(source, targetSubType, context)) {
          return true;
        }
      }
    }
    return isTypeRelatedTo(source, target, context);
  }

  @NotNull
  public static JSType mapType(@NotNull JSType type, Function<? super JSType, ? extends JSType> function) {
    // The never type is returned as is, and function is not called for it. Unions are rebuilt
    // member by member by transformTypes.
    if (type instanceof TypeScriptNeverJSTypeImpl) return type;
    if (!(type instanceof JSUnionType)) return function.fun(type);

    JSType result = ((JSUnionType)type).transformTypes(function::fun);
    return result;
  }

  public static boolean isTypeAssignableTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // Assignability uses exactly the relatedness check, with no extra rules.
    return TypeScriptTypeRelations.isTypeRelatedTo(source, target, context);
  }

  /**
   * <p>
   * this method unwraps decorated types and resolves exotic string literals to simple literal types.
   */
  public static JSType getCanonicalType(@Nullable JSType type) {
    // Only one layer of decoration is removed before exotic literals are simplified.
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
   * A null target is related to nothing, while a null source is still handed to the target's
   * check. Both sides are canonicalized and turned into non-widening literals first, and then the
   * target decides through isDirectlyAssignableType whether source may be assigned to it.
   */
  public static boolean isTypeRelatedTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    if (target == null) {
      return false;
    }
    target = getRegularTypeOfLiteralType(target);
    source = getRegularTypeOfLiteralType(source);
    return target.isDirectlyAssignableType(source, context);
  }

  /**
   * Optimistic check: a union source passes if any one member is assignable, unlike a full check
   * of the union. Nested unions are split again by the recursion.
   */
  public static boolean typeMaybeAssignableTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    if (source instanceof JSUnionType) {
      return ((JSUnionType)source).getTypes().stream().anyMatch((el) -> typeMaybeAssignableTo(el, target, context));
    }
    return isTypeAssignableTo(source, target, context);
  }


  /**
   * Expands the type by substitution. See also {@link #expandAliasesRecursive}.
   *
   * @param type a type to expand
   * @return an expanded type
   */
  @Contract("!null -> !null; null -> null")
  public static JSType expandAndOptimizeTypeRecursive(@Nullable JSType type) {
    // Substitutes with no explicit context; null stays null.
    return type == null ? null : type.substitute();
  }

  /**
   * This method simply expands aliases recursively by substituting with a fresh substitution context.
   * JavaScript evaluable-only types are returned as is; if substitution yields null, any is returned.
   */
  @Deprecated
  @Contract("!null->!null")
  public static JSType expandAliasesRecursive(@Nullable JSType originalType) {
    if (originalType == null) {
      return null;
    }
    // Evaluable-only JavaScript types are kept as they are, not substituted.
    if (originalType instanceof JSEvaluableOnlyType && originalType.isJavaScript()) {
      return originalType;
    }

    // Each call gets its own fresh substitution context.
    JSType resultInterim = originalType.substitute(new JSTypeSubstitutionContextImpl());
    // A failed substitution falls back to any with the original source, which keeps the not-null
    // contract.
    return resultInterim == null ? JSAnyType.get(originalType.getSource()) : resultInterim;
  }

  /**
   * isTypeDerivedFrom replaces these three kinds with their base constraint before comparing.
   */
  public static boolean isInstantiableNonPrimitive(@NotNull JSType type) {
    return type instanceof TypeScriptMappedJSTypeImpl || type instanceof JSGenericParameterImpl || type instanceof TypeScriptConditionalTypeJSTypeImpl;
  }

  /**
   * keyof types are the only instantiable primitives; isInstantiable joins both groups.
   */
  public static boolean isInstantiablePrimitive(@NotNull JSType type) {
    return type instanceof JSKeyofType;
  }

  public static boolean isInstantiable(@NotNull JSType type) {
    return isInstantiableNonPrimitive(type) || isInstantiablePrimitive(type);
  }

  @Nullable
  public static JSType expandUnionOrIntersectionType(@NotNull final JSType originalType, @NotNull JSTypeSubstitutionContext context) {
    List<JSType> types = ((JSUnionOrIntersectionType)originalType).getTypes();
    List<JSType> expandedTypes = ContainerUtil.map(types, sub -> {
      JSType type = context.substituteNested(sub);
      return type == null ? JSAnyType.get(originalType.getSource()) : type;
    });
    if (ContainerUtil.equalsIdentity(types, expandedTypes)) {
      return originalType;
    }
    return createTypeBy(originalType, expandedTypes);
  }

  @NotNull
  public static JSType getKeyOfConstraintType(@Nullable PsiElement context) {
    // Without an element, the empty TypeScript source is used.
    JSTypeSource source =
      context == null ? JSTypeSource.EMPTY_TS : JSTypeSourceFactory.createTypeSource(context, true);

    TypeScriptConfig config = context == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    if (config != null && config.keyofStringsOnly()) {
      return JSNamedTypeFactory.createType("string", source, JSContext.INSTANCE);
    }

    List<JSType> types = getDefaultKeyOfTypes(source);
    return JSCompositeTypeFactory.createUnionType(source, types);
  }

  @NotNull
  public static List<JSType> getDefaultKeyOfTypes(JSTypeSource source) {
    // Builds one named type per entry of JSCommonTypeNames.KEYOF_TYPES, in that order, all sharing
    // the given source.
    return ContainerUtil.map(JSCommonTypeNames.KEYOF_TYPES, (typeName) -> JSNamedTypeFactory.createType(typeName, source, JSContext.INSTANCE));
  }

  @NotNull
  private static JSType createTypeBy(@NotNull JSType originalType, @NotNull List<JSType> expandedTypes) {
    if (originalType instanceof JSContextualUnionType) return JSCompositeTypeFactory.createContextualUnionType(expandedTypes, originalType.getSource());
    if (originalType instanceof JSUnionType) return JSCompositeTypeFactory.createUnionType(originalType.getSource(), expandedTypes);
    if (originalType instanceof JSIntersectionType) return JSCompositeTypeFactory.createIntersectionType(expandedTypes, originalType.getSource());
    return originalType;
  }

  /**
   * @return {@link TypeScriptNeverJSTypeImpl} if filter does not match type or if type is null
   */
  @NotNull
  public static JSType filterType(@Nullable JSType type, @NotNull Predicate<? super JSType> filter, @NotNull PsiElement context) {
    // Null yields a never type whose source is built from context.
    if (type == null) return new TypeScriptNeverJSTypeImpl(JSTypeSourceFactory.createTypeSource(context, true));

    // Decorations are kept around a filtered original. If everything is filtered out, the never
    // result is returned without them, and an unchanged original returns the decorated input
    // itself.
    if (type instanceof JSDecoratedType) {
      JSDecoratedType decorated = (JSDecoratedType)type;
      JSType original = decorated.getOriginalType();
      JSType filtered = filterType(original, filter, context);
      if (filtered instanceof TypeScriptNeverJSTypeImpl) return filtered;
      if (filtered == original) return type;
      return new JSDecoratedTypeImpl(type.getSource(), filtered, decorated.getDecorations());
    }

    // Union members are tested directly by the predicate, without unwrapping decorated members. An
    // unchanged size returns the original union instance, and a partial keep is merged through
    // getUnionType.
    if (type instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)type).getTypes();
      List<JSType> resultTypes = ContainerUtil.filter(types, el -> filter.apply(el));
      if (types.size() == resultTypes.size()) return type;
      return getUnionType(resultTypes, type.getSource());
    }

    return filter.apply(type) ? type : new TypeScriptNeverJSTypeImpl(type.getSource());
  }

  /**
   * Exactly two members that are boolean literals with different values, true | false in either
   * order. Any other size gives false.
   */
  public static boolean isBooleanUnionType(@NotNull JSType type) {
    if(!(type instanceof JSUnionType)) return false;
    List<JSType> types = ((JSUnionType)type).getTypes();
    if(types.size() != 2) return false;
    JSType type1 = types.get(0);
    JSType type2 = types.get(1);
    if(type1 instanceof JSBooleanLiteralTypeImpl && type2 instanceof JSBooleanLiteralTypeImpl) {
      return ((JSBooleanLiteralTypeImpl)type1).getLiteral() != ((JSBooleanLiteralTypeImpl)type2).getLiteral();
    }

    return false;
  }

  @Nullable
  public static JSType getAsUnionIfBooleanOrEnum(@Nullable JSType type) {
    type = getAsUnionTypeIfEnumWithLiterals(type);

    if(type instanceof JSBooleanType && ((JSBooleanType)type).isPrimitive() && !(type instanceof JSBooleanLiteralTypeImpl)) {
      JSTypeSource source = type.getSource();
      JSBooleanLiteralTypeImpl trueType = new JSBooleanLiteralTypeImpl(true, true, source);
      JSBooleanLiteralTypeImpl falseType = new JSBooleanLiteralTypeImpl(false, true, source);
      return JSCompositeTypeFactory.createUnionType(source, trueType, falseType);
    }

    return type;
  }

  @Contract("!null -> !null")
  public static JSType getAsUnionTypeIfEnumWithLiterals(@Nullable JSType type) {
    if(type instanceof JSResolvableType && type.isTypeScript()) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      if (info.isEnumWithLiteralValues()) {
        return type.getLocalCachedType(() -> {
          JSType result = createEnumValuesUnionType(type, info);
          return result == null ? type : result;
        }, ENUM_VALUES_UNION_TYPE_KEY);
      }

      return type;
    }

    return type;
  }

  @NotNull
  public static JSType getUnionType(@NotNull final Collection<? extends JSType> resultTypes, @NotNull final JSTypeSource source) {
    // Every union this class rebuilds from a member list goes through here, so merging follows
    // JSCompositeTypeImpl.getCommonType.
    return JSCompositeTypeImpl.getCommonType(resultTypes, source, true);
  }

  @Contract("!null -> !null")
  public static JSType getRegularTypeOfLiteralType(@Nullable JSType valueType) {
    valueType = getCanonicalTypeForExoticLiterals(valueType);
    valueType = JSTypeUtils.unwrapType(valueType);
    if (valueType instanceof JSLiteralType && ((JSLiteralType)valueType).allowWidening()) {
      return ((JSLiteralType)valueType).copyWithAllowWidening(false);
    } else {
      return valueType;
    }
  }

  @Nullable
  public static JSType createEnumValuesUnionType(@NotNull JSType elementType, @NotNull JSResolvedTypeInfo resolvedType) {
    Collection<TypeScriptEnum> enums = resolvedType.getDeclarationsOfType(TypeScriptEnum.class);
    if (enums.isEmpty()) {
      return null;
    }
    List<JSType> combinedTypeMembers = new SmartList<>();
    for (TypeScriptEnum enumDeclaration : enums) {
      for (TypeScriptEnumField member : enumDeclaration.getFields()) {
        combinedTypeMembers.add(JSNamedTypeFactory.createType(elementType.getTypeText() + "." + member.getName(),
                                                              JSTypeSourceFactory.createTypeSource(member, true), JSTypeContext.INSTANCE,
                                                              false));
      }
    }
    return combinedTypeMembers.isEmpty() ? null : JSCompositeTypeFactory
      .createUnionType(JSTypeSourceFactory.createTypeSource(elementType.getSourceElement(), true), combinedTypeMembers);
  }

  @Nullable
  public static JSType getBestChoiceType(@Nullable JSType lType, @Nullable JSType rType, @NotNull PsiElement context) {
    boolean isTypeScript = DialectDetector.isTypeScript(context);

    if (lType == null) {
      if (!isTypeScript) return rType;
      lType = JSAnyType.get(context, true);
    }

    if (rType == null) {
      if (!isTypeScript) return lType;
      rType = JSAnyType.get(context, true);
    }

    if (isTypeScript && !(rType instanceof JSAnyType) && !(lType instanceof JSAnyType)) {
      ProcessingContext processingContext = JSTypeComparingContextService.getSubtypingProcessingContext(context);

      boolean firstAssignableToSecond = isTypeAssignableTo(lType, rType, processingContext);
      boolean secondAssignableToFirst = isTypeAssignableTo(rType, lType, processingContext);
      // rType fits into lType but not the reverse, so lType is the wider type. Example: lType
      // string with rType "a" returns string.
      if (secondAssignableToFirst && !firstAssignableToSecond) {
        return lType;
      }
      else if (firstAssignableToSecond && !secondAssignableToFirst) {
        return rType;
      }
      else {
        return TypeScriptTypeRelations
          .subtypeReduction(JSCompositeTypeImpl
                              .getCommonType(lType, rType, JSTypeSourceFactory.createTypeSource(context, true), true), context);
      }
    }
    return JSTypeUtils.getCommonType(lType, rType, DialectDetector.dialectOfElement(context), true);
  }

  @NotNull
  private static JSType replaceTypeSourceByNotStrict(JSType partType) {
    return JSTypeUtils.copyWithStrictRecursive(partType, false);
  }

  public static boolean checkEnumTypeForPrimitive(@NotNull JSResolvedTypeInfo resolvedType, @NotNull Class<?> primitiveClass) {
    // Tests whether the enum constant value, expanded with no context, is an instance of
    // primitiveClass. For example, JSStringType.class asks whether the constant's type is a string
    // type.
    return primitiveClass.isInstance(resolvedType.getEnumConstValue().getExpandedJSType(null));
  }

  @NotNull
  public static ThreeState areExplicitAssignableByNames(@NotNull String lText, @NotNull String rText) {
    ThreeState state;
    switch (lText) {
      case "ArrayLike":
      case "ConcatArray":
        // Names outside ARRAY_LIKE_CLASSES give UNSURE, not NO.
        state = JSCommonTypeNames.ARRAY_LIKE_CLASSES.contains(rText) ? ThreeState.YES : ThreeState.UNSURE;
        break;

      case "Array":
        state = "ReadonlyArray".equals(rText) ? ThreeState.NO : ThreeState.UNSURE;
        break;

      case "ReadonlyArray":
        state = "Array".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
        break;

      case "Iterable":
        state = "ReadonlyArray".equals(rText) || "Array".equals(rText)
                ? ThreeState.YES
                : ThreeState.UNSURE;
        break;

      case "PromiseLike":
        state = "Promise".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
        break;

      default:
        state = ThreeState.UNSURE;
        break;
    }
    return state;
  }

  @NotNull
  public static JSCacheableTypeTransformerResolvedIdBase genericParametersToAnyTransformer() {
    return new JSCacheableTypeTransformerResolvedIdBase() {
      @Override
      @NotNull
      public JSType fun(@NotNull JSType t) {
        return t instanceof JSGenericParameterImpl ? JSAnyType.get(t.getSource()) : t;
      }
    };
  }

  /**
   * True for an instance of expectedType, or for a union whose direct members all are. An empty
   * union passes, since allMatch on an empty stream is true.
   */
  public static boolean isTypeOrUnionOf(@Nullable JSType expressionJSType, @NotNull Class<? extends JSType> expectedType) {
    if (expressionJSType == null) return false;
    if (expectedType.isInstance(expressionJSType)) return true;
    return expressionJSType instanceof JSUnionType && ((JSUnionType)expressionJSType).getTypes().stream().allMatch((t) -> expectedType.isInstance(t));
  }

  public static boolean hasExplicitDecorators(@Nullable JSType expressionJSType,
                                              @NotNull Set<JSDecoratedType.TypeDecoration> decorators) {
    if (expressionJSType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)expressionJSType).getTypes();
      return types.size() > 0 && types.stream().allMatch(cur -> hasExplicitDecorators(cur, decorators));
    }

    if (!(expressionJSType instanceof JSDecoratedType)) return false;
    JSDecoratedType decoratedType = (JSDecoratedType)expressionJSType;
    for (JSDecoratedType.TypeDecoration decorator : decorators) {
      if (!decoratedType.hasDecorator(decorator)) return false;
    }
    return true;
  }

  @Contract("!null->!null")
  public static JSType removeInferredDecorators(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) {
      // Only the JSDoc nullable and not-null markers are kept; with none left, the bare original type.
      Set<JSDecoratedType.TypeDecoration> kept = EnumSet.noneOf(JSDecoratedType.TypeDecoration.class);
      for (JSDecoratedType.TypeDecoration d : ((JSDecoratedType)type).getDecorations()) {
        if (d == JSDecoratedType.TypeDecoration.JSDOC_NULLABLE || d == JSDecoratedType.TypeDecoration.JSDOC_NOTNULL) kept.add(d);
      }
      JSType original = ((JSDecoratedType)type).getOriginalType();
      return kept.isEmpty() ? original : new JSDecoratedTypeImpl(type.getSource(), original, kept);
    }
    if (type instanceof JSUnionType) {
      return ((JSUnionType)type).transformTypes(TypeScriptTypeRelations::removeInferredDecorators);
    }
    return type;
  }

  public static boolean isUnionWithUndefinedType(@Nullable JSType p) {
      // Only direct union members are checked, so a bare undefined type that is not in a union
      // gives false.
      return p instanceof JSUnionType && ((JSUnionType)p).getTypes().stream().anyMatch((t) -> t instanceof JSUndefinedType);
  }
}
