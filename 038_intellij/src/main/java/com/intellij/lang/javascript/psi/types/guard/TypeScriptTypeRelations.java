/*
 * Static helpers that relate TypeScript types to each other: nominal derivation, subtyping,
 * comparability, assignability and `==` coercion checks, plus operations that reshape unions
 * (subtype reduction, filtering, mapping, expanding members). Most checks split a union into its
 * members, recurse on each, and end at isTypeRelatedTo. That method first turns widening literal
 * types into their non-widening copies on both sides, then asks the target whether the source is
 * directly assignable. isTypeSubtypeOf needs a ProcessingContext that carries SUBTYPING_CONTEXT;
 * subtypeReduction gets one from JSTypeComparingContextService. Enum types with literal values are
 * expanded into a union of their members, which is stored on the type under a local key.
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
import java.util.HashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeRelations {
  /**
   * Key under which getAsUnionTypeIfEnumWithLiterals stores the enum-members union on the enum
   * type itself, through getLocalCachedType.
   */
  private static final JSType.LocalTypeKey ENUM_VALUES_UNION_TYPE_KEY = JSType.createLocalTypeKey("enum.values.union.type");

  /**
   * A union source needs every member to derive from the target. A union target needs only one
   * member to match. Source unions are split first, so for A|B against C|D, each of A and B must
   * derive from some member of C|D. A null source, or any source that is not named, gives false.
   */
  public static boolean isTypeDerivedFrom(@Nullable JSType source, @Nullable JSType target, final @NotNull PsiElement context) {
    if (source instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)source).getTypes()).allMatch(el -> isTypeDerivedFrom(el, target, context));
    }
    if (target instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)target).getTypes()).anyMatch(el -> isTypeDerivedFrom(source, el, context));
    }
    // Mapped types, generic parameters and conditional types are replaced by their base
    // constraint, and the check is retried on that constraint.
    if (source != null && isInstantiableNonPrimitive(source)) {
      return isTypeDerivedFrom(JSTypeGuardUtil.getBaseConstraintOfType(source, context), target, context);
    }
    if (source instanceof JSNamedType) {
      return hasBaseType((JSNamedType)source, target);
    }
    return false;
  }

  /**
   * @param type should be union
   * @return union with the members that are subtypes of other members removed
   */
  @Contract("!null, _ -> !null")
  public static JSType subtypeReduction(@Nullable JSType type, @NotNull final PsiElement context) {
    // Non-union input, including null, is returned as is, which keeps the @Contract.
    if (!(type instanceof JSUnionType)) {
      return type;
    }
    List<JSType> types = ((JSUnionType)type).getTypes();
    // A union made only of literals of one enum, such as E.A | E.B, is never reduced.
    if (isSubsetOfOneEnumLiteral(types)) {
      return type;
    }
    // This context carries the subtyping marker that isTypeSubtypeOf asserts is present.
    ProcessingContext processingContext = JSTypeComparingContextService.getSubtypingProcessingContext(context);
    final List<JSType> result = new ArrayList<>(types);
    // count limits how many pairs are compared. removed holds members already dropped, so they are
    // no longer used as targets; without it, two members that are subtypes of each other would
    // both be removed.
    int count = 0;
    HashSet<JSType> removed = new HashSet<>();
    // The loop walks backwards, so result.remove(i) only happens at an index below all earlier
    // removals, and result at index i still holds types.get(i).
    for (int i = types.size() - 1; i >= 0; i--) {
      JSType source = types.get(i);
      for (JSType target : types) {
        if (source == target || removed.contains(target)) {
          continue;
        }
        // Once exactly 100000 comparisons have been made on a union of more than a million
        // members, the partly reduced union is returned.
        if (count == 100000 && types.size() > 1000000) {
          return getUnionType(result, type.getSource());
        }
        count++;
        if (isTypeSubtypeOf(source, target, processingContext)) {
          //strict
          if (!isClassType(source) || !isClassType(target) || isTypeDerivedFrom(source, target, context)) {
            result.remove(i);
            removed.add(source);
            break;
          }
        }
      }
    }
    // When nothing was removed, the original union instance is returned, so callers can detect "no
    // change" by identity.
    return result.size() == types.size() ? type : getUnionType(result, type.getSource());
  }

  /**
   * True when the type resolves to at least one declaration that is a class and not an interface.
   * Types that cannot be resolved count as non-class.
   */
  private static boolean isClassType(@NotNull JSType type) {
    if (!(type instanceof JSResolvableType)) return false;
    JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
    Collection<JSClass> classes = info.getDeclarationsOfType(JSClass.class);
    return !classes.isEmpty() && classes.stream().anyMatch(el -> !el.isInterface());
  }


  /**
   * True only when the first member is an enum literal and every later member is also a resolvable
   * enum literal whose base enum type is equivalent to the first one's. For example, E.A | E.B
   * gives true, and E.A | string gives false.
   */
  private static boolean isSubsetOfOneEnumLiteral(@NotNull List<JSType> types) {
    JSType first = types.get(0);
    if (first instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)first).resolveType();
      if (info.isEnumLiteral()) {
        JSType type = TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)first);
        for (int i = 1; i < types.size(); i++) {
          JSType next = types.get(i);
          if (!(next instanceof JSResolvableType)) return false;

          JSResolvedTypeInfo resolved = ((JSResolvableType)next).resolveType();
          if (!resolved.isEnumLiteral()) return false;
          JSType nextEnum = TypeScriptUtil.getBaseTypeOfEnumLiteralType((JSResolvableType)next);
          if (!type.isEquivalentTo(nextEnum, null, true)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * A named checkBase is answered by class assignability from type to checkBase. An intersection
   * succeeds if any of its parts is a base. Any other checkBase, including null, gives false.
   */
  public static boolean hasBaseType(@NotNull JSNamedType type, @Nullable JSType checkBase) {
    if (checkBase instanceof JSNamedType) {
      /* ToDo should be generic capable */
      return TypeScriptTypeHelper.areNamedTypesClassAssignable((JSNamedType)checkBase, type).isAssignable();
    }
    else if (checkBase instanceof JSIntersectionType) {
      return StreamEx.of(((JSIntersectionType)checkBase).getTypes()).anyMatch(el -> hasBaseType(type, el));
    }
    return false;
  }

  /**
   * Nulls give false. After the assertion, the check is the same relation as isTypeRelatedTo; the
   * subtyping flag only travels inside processingContext.
   */
  public static boolean isTypeSubtypeOf(@Nullable JSType source, @Nullable JSType target, @NotNull ProcessingContext processingContext) {
    if (source == null || target == null) {
      return false;
    }
    // Callers must pass a context obtained as in subtypeReduction, or this assertion fails when
    // assertions are enabled.
    assert processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
    return isTypeRelatedTo(source, target, processingContext);
  }

  public static boolean areTypesComparable(final @Nullable JSType type1, final @Nullable JSType type2, final @Nullable ProcessingContext context) {
    // The check is symmetric: the pair is comparable if either direction is comparable.
    return isTypeComparableTo(type1, type2, context) || isTypeComparableTo(type2, type1, context);
  }

  /**
   * Whether values of these types may be coerced to each other when compared with {@code ==}.
   */
  public static boolean isCoercibleUnderDoubleEquals(@Nullable JSType source, @Nullable JSType target) {
    if (source == null || target == null) return false;
    return isCoercibleSource(source) && isCoercibleTarget(target);
  }

  private static boolean isCoercibleSource(@NotNull JSType type) {
    // String and number literal types are excluded, so `'a'` or `1` as a source is not coercible,
    // while the plain string, number and boolean types are.
    return !(type instanceof JSStringLiteralTypeImpl) &&
           !(type instanceof JSNumberLiteralTypeImpl) &&
           (type instanceof JSStringType ||
            type instanceof JSNumberType ||
            type instanceof JSBooleanType);
  }

  private static boolean isCoercibleTarget(@NotNull JSType type) {
    // A true|false union is accepted before the literal check, because its members are literal
    // types and the plain-type check below would not accept the union.
    if (isBooleanUnionType(type)) return true;
    return !(type instanceof JSPrimitiveLiteralType) &&
           (type instanceof JSStringType ||
            type instanceof JSNumberType ||
            type instanceof JSBooleanType);
  }

  /**
   * For a union source, one comparable member is enough. For a union target, one related member is
   * enough. If neither matches, the whole types are still compared by isTypeRelatedTo as the last
   * step.
   */
  public static boolean isTypeComparableTo(@Nullable JSType source, @Nullable JSType target, @Nullable final ProcessingContext context) {
    if (source instanceof JSUnionType) {
      for (JSType sourceSubType : ((JSUnionType)source).getTypes()) {
        if (isTypeComparableTo(sourceSubType, target, context)) return true;
      }
    } else if (target instanceof JSUnionType) {
      for (JSType targetSubType : ((JSUnionType)target).getTypes()) {
        if (isTypeRelatedTo(source, targetSubType, context)) return true;
      }
    }

    return isTypeRelatedTo(source, target, context);
  }

  @NotNull
  public static JSType mapType(@NotNull JSType type, Function<? super JSType, ? extends JSType> function) {
    // never is returned without calling function. A non-union goes to function once, and a union
    // has function applied to each member through transformTypes.
    if (type instanceof TypeScriptNeverJSTypeImpl) {
      return type;
    }
    if (!(type instanceof JSUnionType)) {
      return function.fun(type);
    }
    return ((JSUnionType)type).transformTypes(function::fun);
  }

  @SuppressWarnings("unused")
  public static boolean isTypeAssignableTo(@Nullable JSType source,
                                           @Nullable JSType target,
                                           @Nullable ProcessingContext context) {
    return isTypeRelatedTo(source, target, context);
  }

  public static JSType getCanonicalType(@Nullable JSType type) {
    // Only one layer of decoration is removed before exotic string literals are canonicalized.
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return getCanonicalTypeForExoticLiterals(type);
  }

  @Contract("!null->!null")
  public static JSType getCanonicalTypeForExoticLiterals(@Nullable JSType type) {
    // Exotic string literals become their simple literal form; every other type, including null,
    // passes through.
    if (type instanceof JSExoticStringLiteralType) {
      return ((JSExoticStringLiteralType)type).asSimpleLiteralType();
    }
    return type;
  }

  /**
   * Both sides go through getRegularTypeOfLiteralType, so a widening literal `1` is compared as
   * its non-widening copy. The target then decides whether the source is assignable. A null target
   * gives false, while a null source is passed on.
   */
  public static boolean isTypeRelatedTo(@Nullable JSType source,
                                        @Nullable JSType target,
                                        @Nullable ProcessingContext context) {
    if (target == null) return false;
    return getRegularTypeOfLiteralType(target).isDirectlyAssignableType(getRegularTypeOfLiteralType(source), context);
  }

  public static boolean typeMaybeAssignableTo(final @Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // Unlike plain assignability, a union source passes when any single member is assignable. For
    // example, string|number may be assigned to number.
    if (source instanceof JSUnionType) {
      return ((JSUnionType)source).getTypes().stream().anyMatch(el -> typeMaybeAssignableTo(el, target, context));
    }
    return isTypeAssignableTo(source, target, context);
  }

  @Contract("!null -> !null; null -> null")
  public static JSType expandAndOptimizeTypeRecursive(@Nullable JSType type) {
    if (type == null) {
      return null;
    }
    // Expansion here is only the type's own no-argument substitute().
    return type.substitute();
  }

  @Contract("!null->!null")
  @Deprecated
  public static JSType expandAliasesRecursive(@Nullable final JSType originalType) {
    if (originalType == null) {
      return null;
    }
    // JavaScript types that can only be evaluated are returned without substitution.
    if (originalType instanceof JSEvaluableOnlyType && originalType.isJavaScript()) {
      return originalType;
    }
    JSType type = originalType.substitute(new JSTypeSubstitutionContextImpl());
    // When substitution yields null, an any type with the original source is returned, so a
    // non-null input never gives null.
    return type == null ? JSAnyType.get(originalType.getSource()) : type;
  }

  /**
   * Mapped types, generic parameters and conditional types count as non-primitive instantiable
   * types; keyof types are the only primitive instantiable ones.
   */
  public static boolean isInstantiableNonPrimitive(@NotNull JSType type) {
    return type instanceof TypeScriptMappedJSTypeImpl ||
           type instanceof JSGenericParameterImpl ||
           type instanceof TypeScriptConditionalTypeJSTypeImpl;
  }

  public static boolean isInstantiablePrimitive(@NotNull JSType type) {
    return type instanceof JSKeyofType;
  }

  public static boolean isInstantiable(@NotNull JSType type) {
    return isInstantiableNonPrimitive(type) || isInstantiablePrimitive(type);
  }

  @Nullable
  public static JSType expandUnionOrIntersectionType(@NotNull JSType originalType, @NotNull JSTypeSubstitutionContext context) {
    // The cast requires originalType to be a union or intersection; any other type fails here.
    List<JSType> types = ((JSUnionOrIntersectionType)originalType).getTypes();

    List<JSType> expandedTypes = ContainerUtil.map(types, sub -> {
      // Each member is substituted through context, and a null result becomes any, so the member
      // list keeps its length.
      JSType type = context.substituteNested(sub);
      return type == null ? JSAnyType.get(originalType.getSource()) : type;
    });

    // When every substituted member is the same instance as before, the original type is returned
    // instead of building a new one.
    if (ContainerUtil.equalsIdentity(types, expandedTypes)) {
      return originalType;
    }
    else {
      return createTypeBy(originalType, expandedTypes);
    }
  }

  @NotNull
  public static JSType getKeyOfConstraintType(@Nullable PsiElement context) {
    // Without a context, the empty TypeScript source is used and no tsconfig is consulted.
    JSTypeSource source = context == null ? JSTypeSource.EMPTY_TS : JSTypeSourceFactory.createTypeSource(context, true);
    TypeScriptConfig config = context == null ? null : TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
    // With the keyofStringsOnly option set, keyof is limited to string. Otherwise it is the union
    // of the named types in KEYOF_TYPES.
    if (config != null && config.keyofStringsOnly()) {
      return JSNamedTypeFactory.createType("string", source, JSContext.INSTANCE);
    }

    List<JSType> members = ContainerUtil.map(JSCommonTypeNames.KEYOF_TYPES,
                                             typeName -> JSNamedTypeFactory.createType(typeName, source, JSContext.INSTANCE));
    return JSCompositeTypeFactory.createUnionType(source, members);
  }

  @NotNull
  private static JSType createTypeBy(@NotNull JSType originalType, @NotNull List<JSType> expandedTypes) {
    // Contextual unions are tested first, so they are rebuilt as contextual unions rather than
    // reaching the plain union branch.
    if (originalType instanceof JSContextualUnionType) {
      return JSCompositeTypeFactory.createContextualUnionType(expandedTypes, originalType.getSource());
    }
    if (originalType instanceof JSUnionType) {
      return JSCompositeTypeFactory.createUnionType(originalType.getSource(), expandedTypes);
    }
    if (originalType instanceof JSIntersectionType) {
      return JSCompositeTypeFactory.createIntersectionType(expandedTypes, originalType.getSource());
    }
    // A type that is neither a union nor an intersection is returned unchanged, and the expanded
    // members are discarded.
    return originalType;
  }

  @NotNull
  public static JSType filterType(final @Nullable JSType type, final @NotNull Predicate<? super JSType> filter, final @NotNull PsiElement context) {
    // A null type filters to never.
    if (type == null) {
      return new TypeScriptNeverJSTypeImpl(JSTypeSourceFactory.createTypeSource(context, true));
    }
    // A decorated type is filtered through its original type. never is returned without
    // decorations, an unchanged inner type keeps the decorated instance, and otherwise the
    // filtered result is rewrapped with the same decorations.
    if (type instanceof JSDecoratedType) {
      JSDecoratedType decorated = (JSDecoratedType)type;
      JSType original = decorated.getOriginalType();
      JSType filtered = filterType(original, filter, context);
      if (filtered instanceof TypeScriptNeverJSTypeImpl) {
        return filtered;
      }
      if (filtered == original) {
        return type;
      }
      return new JSDecoratedTypeImpl(type.getSource(), filtered, decorated.getDecorations());
    }
    if (type instanceof JSUnionType) {
      final List<JSType> types = ((JSUnionType)type).getTypes();
      // The filter applies to each top-level member. If all members pass, the original union is
      // returned; otherwise the survivors are rebuilt with getUnionType.
      List<JSType> resultTypes = ContainerUtil.filter(types, el -> filter.apply(el));
      if (types.size() == resultTypes.size()) {
        return type;
      }
      return getUnionType(resultTypes, type.getSource());
    }
    // A non-union type is kept whole or replaced by never with the same source.
    return filter.apply(type) ? type : new TypeScriptNeverJSTypeImpl(type.getSource());
  }


  public static boolean isBooleanUnionType(@NotNull JSType type) {
    // Only a two-member union of boolean literals with different values qualifies, so true|false
    // and false|true both give true, and true|true gives false.
    if (!(type instanceof JSUnionType)) return false;
    List<JSType> types = ((JSUnionType)type).getTypes();
    if (types.size() != 2) return false;
    JSType type1 = types.get(0);
    JSType type2 = types.get(1);
    if (type1 instanceof JSBooleanLiteralTypeImpl && type2 instanceof JSBooleanLiteralTypeImpl) {
      return ((JSBooleanLiteralTypeImpl)type1).getLiteral() != ((JSBooleanLiteralTypeImpl)type2).getLiteral();
    }
    return false;
  }

  @Nullable
  public static JSType getAsUnionIfBooleanOrEnum(final @Nullable JSType t) {
    // Enum types with literal values are expanded first. The boolean step below then sees whatever
    // that expansion returns.
    JSType type = getAsUnionTypeIfEnumWithLiterals(t);
    //normalize true | false
    if (type instanceof JSBooleanType && ((JSBooleanType)type).isPrimitive() && !(type instanceof JSBooleanLiteralTypeImpl)) {
      final JSTypeSource source = type.getSource();
      final JSBooleanLiteralTypeImpl trueType = new JSBooleanLiteralTypeImpl(true, true, source);
      final JSBooleanLiteralTypeImpl falseType = new JSBooleanLiteralTypeImpl(false, true, source);
      return JSCompositeTypeFactory.createUnionType(source, trueType, falseType);
    }
    return type;
  }

  @Contract("!null -> !null")
  public static JSType getAsUnionTypeIfEnumWithLiterals(final @Nullable JSType t) {
    // Only TypeScript resolvable types are expanded, and only when they resolve to an enum with
    // literal values. Everything else is returned unchanged.
    if (t instanceof JSResolvableType && t.isTypeScript()) {
      JSResolvedTypeInfo info = ((JSResolvableType)t).resolveType();
      if (info.isEnumWithLiteralValues()) {
        // When createEnumValuesUnionType returns null, t itself is stored, so the stored value is
        // never null.
        return t.getLocalCachedType(() -> {
          final JSType result = createEnumValuesUnionType(t, info);
          return result == null ? t : result;
        }, ENUM_VALUES_UNION_TYPE_KEY);
      }
      return t;
    }
    return t;
  }

  @NotNull
  public static JSType getUnionType(@NotNull Collection<? extends JSType> resultTypes, @NotNull JSTypeSource source) {
    return JSCompositeTypeImpl.getCommonType(resultTypes, source, true);
  }

  @Contract("!null -> !null")
  public static JSType getRegularTypeOfLiteralType(@Nullable JSType valueType) {
    valueType = JSTypeUtils.unwrapType(getCanonicalTypeForExoticLiterals(valueType));
    if (valueType instanceof JSLiteralType && ((JSLiteralType)valueType).allowWidening()) {
      return ((JSLiteralType)valueType).copyWithAllowWidening(false);
    }
    return valueType;
  }

  @Nullable
  public static JSType createEnumValuesUnionType(final @NotNull JSType elementType, @NotNull JSResolvedTypeInfo resolvedType) {
    // Each field of every enum declaration becomes a named type spelled as the enum's type text, a
    // dot and the member name. For example, type text "Color" with fields Red and Green gives
    // Color.Red | Color.Green.
    Collection<TypeScriptEnum> enums = resolvedType.getDeclarationsOfType(TypeScriptEnum.class);
    if (enums.isEmpty()) return null;
    final List<JSType> combinedTypeMembers = new SmartList<>();
    for (TypeScriptEnum e : enums) {
      for (JSElement member : e.getFields()) {
        combinedTypeMembers.add(
          JSNamedTypeFactory.createType(elementType.getTypeText() + "." + member.getName(),
                                        JSTypeSourceFactory.createTypeSource(member, true), JSTypeContext.INSTANCE, false));
      }
    }

    // The result is null when there are no enum declarations or when none of them has fields.
    return combinedTypeMembers.isEmpty() ? null :
           JSCompositeTypeFactory
             .createUnionType(JSTypeSourceFactory.createTypeSource(elementType.getSourceElement(), true), combinedTypeMembers);
  }

  @Nullable
  public static JSType getBestChoiceType(final @Nullable JSType lType_, final @Nullable JSType rType_, final @NotNull PsiElement context) {
    boolean isTypeScript = DialectDetector.isTypeScript(context);
    JSType lType = lType_;
    JSType rType = rType_;
    if (lType == null) {
      if (!isTypeScript) return rType;
      lType = JSAnyType.get(context, true);
    }

    if (rType == null) {
      if (!isTypeScript) return lType;
      rType = JSAnyType.get(context, true);
    }
    // Assignability is checked in both directions. For lType number and rType the literal 1, rtl
    // is true and ltr is false, so number, the wider type, is returned. When both or neither hold,
    // the reduced union of the two is returned.
    if (isTypeScript && !(rType instanceof JSAnyType) && !(lType instanceof JSAnyType)) {
      ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);
      boolean ltr = isTypeAssignableTo(lType, rType, processingContext);
      boolean rtl = isTypeAssignableTo(rType, lType, processingContext);
      if (rtl && !ltr) return lType;
      if (ltr && !rtl) return rType;
      return subtypeReduction(JSCompositeTypeImpl.getCommonType(lType, rType, JSTypeSourceFactory.createTypeSource(context, true), true), context);
    }
    // This branch is reached for non-TypeScript code, or when either side is any.
    return JSTypeUtils.getCommonType(lType, rType, DialectDetector.dialectOfElement(context), true);
  }

  @NotNull
  private static JSType replaceTypeSourceByNotStrict(JSType partType) {
    return JSTypeUtils.copyWithStrictRecursive(partType, false);
  }

  public static boolean checkEnumTypeForPrimitive(@NotNull JSResolvedTypeInfo resolvedType, @NotNull Class<?> primitiveClass) {
    // True when the expanded type of the enum's constant value is an instance of primitiveClass.
    JSType constType = resolvedType.getEnumConstValue().getExpandedJSType(null);
    return primitiveClass.isInstance(constType);
  }

  @NotNull
  public static ThreeState areExplicitAssignableByNames(@NotNull String lText, @NotNull String rText) {
    switch (lText) {
      case "PromiseLike":
        return "Promise".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "ArrayLike":
      case "ConcatArray":
        return JSCommonTypeNames.ARRAY_LIKE_CLASSES.contains(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "Iterable":
        return "ReadonlyArray".equals(rText) || "Array".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      case "Array":
        return "ReadonlyArray".equals(rText) ? ThreeState.NO : ThreeState.UNSURE;
      case "ReadonlyArray":
        return "Array".equals(rText) ? ThreeState.YES : ThreeState.UNSURE;
      default:
        return ThreeState.UNSURE;
    }
  }

  @NotNull
  public static JSCacheableTypeTransformerResolvedIdBase genericParametersToAnyTransformer() {
    // Each call returns a new transformer that replaces a generic parameter with any of the same
    // source and leaves every other type as given.
    return new JSCacheableTypeTransformerResolvedIdBase() {
      @Override
      public @NotNull JSType fun(@NotNull JSType t) {
        return t instanceof JSGenericParameterImpl ? JSAnyType.get(t.getSource()) : t;
      }
    };
  }

  /**
   * True for a direct instance of expectedType, or for a union whose members all are instances. A
   * union with no members also passes, because allMatch on an empty stream is true.
   */
  public static boolean isTypeOrUnionOf(@Nullable JSType expressionJSType, @NotNull Class<? extends JSType> expectedType) {
    if (expressionJSType == null) return false;
    if (expectedType.isInstance(expressionJSType)) return true;
    return expressionJSType instanceof JSUnionType &&
           ((JSUnionType)expressionJSType).getTypes().stream().allMatch(t -> expectedType.isInstance(t));
  }
}
