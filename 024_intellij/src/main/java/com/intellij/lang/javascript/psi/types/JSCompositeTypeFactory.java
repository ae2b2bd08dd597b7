/*
 * Builds composite JavaScript and TypeScript types. It first tries to simplify the inputs to a
 * simpler known type, and otherwise wraps them in a deferred composite type object. Intersections
 * pass through optimizeIntersectionTypes, which flattens and deduplicates, collapses some member
 * mixes to any or never, and drops redundant members in removeRedundantSupertypes.
 * normalizeIfPossible then either detects an impossible combination or distributes the
 * intersection over a union member by calling createIntersectionType and createUnionType again.
 * Unions go through collapseTypesForUnion to merge boolean literals and drop never, while
 * conditional, indexed access, mapped, keyof and awaited types each try a series of shortcut cases
 * before building their deferred form. The class holds no mutable state: its two sets are
 * immutable and are compared against exact runtime classes.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSCompositeTypeFactory {

  /**
   * Matched with getClass() rather than instanceof, so removeRedundantSupertypes groups only these
   * exact classes; an instance of a subclass of any of them is not treated as a plain primitive
   * there.
   */
  private static final Set<Class<? extends JSType>> PRIMITIVES = Set.of(JSStringType.class,
                                                                        JSNumberType.class,
                                                                        JSBooleanType.class,
                                                                        JSBigIntType.class);
  /**
   * Same as the three-argument overload with allowResolve false, which selects the
   * OPTIMIZED_NO_RESOLVE kind.
   */
  public static @NotNull JSType createIntersectionType(final @NotNull Collection<? extends JSType> types,
                                                       final @NotNull JSTypeSource source) {
    return JSCompositeTypeFactory.createIntersectionType(types, source, false);
  }

  public static @NotNull JSType createIntersectionType(final @NotNull Collection<? extends JSType> types,
                                                       final @NotNull JSTypeSource source,
                                                       final boolean allowResolve) {
    return createIntersectionType(types, source, allowResolve
                                                 ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                 : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
  }

  /**
   * When optimization leaves nothing, the result is the unknown type matching the source language.
   * A single survivor is returned as is, so the result is not necessarily an intersection.
   */
  public static @NotNull JSType createIntersectionType(final @NotNull Collection<? extends JSType> types,
                                                       final @NotNull JSTypeSource source,
                                                       final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    Collection<? extends JSType> resultTypes = optimizeIntersectionTypes(types, source, targetKind, true);

    if (resultTypes.isEmpty()) {
      return source.isTypeScript() ? JSUnknownType.TS_INSTANCE : JSUnknownType.JS_INSTANCE;
    }
    if (resultTypes.size() == 1) {
      return resultTypes.iterator().next();
    }
    return new JSIntersectionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(StreamEx.of(resultTypes), JSIntersectionType.class));
  }

  public static @NotNull JSType createContextualUnionType(final @NotNull Collection<? extends JSType> types,
                                                          final @NotNull JSTypeSource source) {
    return createContextualUnionType(types, source, true);
  }

  /**
   * Only when there are at least two inputs and every one is a plain function type do they become
   * one record with a call signature per function; for example, two function types give a record
   * with two call signatures. Otherwise the members go through optimizeIntersectionTypes in union
   * mode, where only flattening applies because normalizeIfPossible returns null for
   * non-intersections. An empty result becomes any rather than unknown.
   */
  public static @NotNull JSType createContextualUnionType(final @NotNull Collection<? extends JSType> types,
                                                          final @NotNull JSTypeSource source,
                                                          final boolean allowResolve) {
    JSType result = getContextualForCallSignatures(types, source);
    if (result != null) {
      return result;
    }

    Collection<? extends JSType> results = optimizeIntersectionTypes(types, source, allowResolve
                                                                                    ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                                                    : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE,
                                                                     false);
    if (results.isEmpty()) {
      return JSAnyType.get(source);
    }
    if (results.size() == 1) {
      return results.iterator().next();
    }

    return new JSContextualUnionTypeImpl(source,
                                         JSCompositeTypeBaseImpl.flattenTypes(StreamEx.of(results), JSContextualUnionTypeImpl.class));
  }

  public static @NotNull JSType createTupleType(final @NotNull JSTypeSource source,
                                                final @NotNull List<? extends JSType> _types,
                                                final boolean strict, final int firstOptional, final boolean isReadonly) {
    return createTupleType(source, _types, Collections.emptyList(), strict, firstOptional, isReadonly);
  }

  /**
   * A one-element list holding a rest spread becomes a plain array of the spread's component type,
   * readonly when isReadonly is set, so names, strict and firstOptional play no part on that path.
   * Any other list, including an empty one, becomes a tuple.
   */
  public static @NotNull JSType createTupleType(final @NotNull JSTypeSource source, final @NotNull List<? extends JSType> _types,
                                                final @NotNull List<String> names,
                                                final boolean strict, final int firstOptional, final boolean isReadonly) {
    if (_types.size() == 1) {
      final JSType singleType = _types.iterator().next();
      if (singleType instanceof JSSpreadType && ((JSSpreadType)singleType).isRest()) {
        final JSType componentType = ((JSSpreadType)singleType).getComponentType();
        return !isReadonly ?
               new JSArrayTypeImpl(componentType, source) :
               new JSReadonlyArrayTypeImpl(componentType, source);
      }
    }
    return new JSTupleTypeImpl(source, _types, names, strict, firstOptional, isReadonly);
  }

  /**
   * An empty input yields never, and a single input is returned without collapsing, so a lone
   * never or boolean literal passes through unchanged. Otherwise members are collapsed and
   * flattened, and the size checks are repeated because collapsing can drop members; for example,
   * never | string leaves only string.
   */
  public static @NotNull JSType createUnionType(@NotNull JSTypeSource source,
                                                @NotNull Collection<? extends JSType> _types) {
    if (_types.isEmpty()) return new TypeScriptNeverJSTypeImpl(source);
    if (_types.size() == 1) return _types.iterator().next();
    final List<JSType> flattenedTypes = JSCompositeTypeBaseImpl.flattenTypes(
      collapseTypesForUnion(_types, source.isJavaScript()),
      JSUnionType.class
    );
    if (flattenedTypes.isEmpty()) return new TypeScriptNeverJSTypeImpl(source);
    if (flattenedTypes.size() == 1) return flattenedTypes.iterator().next();
    return new JSCompositeTypeImpl(source, flattenedTypes);
  }

  /**
   * Works in one scan followed by one filter. In TypeScript, an any-typed member other than
   * unknown wins outright and is the sole result. Only non-widening boolean literals are recorded
   * as true or false, but once boolean or both literals are present every boolean literal,
   * widening or not, is filtered out. never members are always dropped.
   */
  public static @NotNull StreamEx<? extends JSType> collapseTypesForUnion(
    @NotNull Collection<? extends JSType> _types,
    boolean isJavaScript
  ) {
    boolean hasBoolean = false, hasTrueValue = false, hasFalseValue = false;
    for (JSType type : _types) {
      // In JavaScript sources any does not absorb the union, and unknown is always excluded from
      // this shortcut.
      if (type instanceof JSAnyType && !isJavaScript && !(type instanceof JSUnknownType)) return StreamEx.of(type);
      if (type instanceof JSBooleanLiteralTypeImpl) {
        if (!((JSBooleanLiteralTypeImpl)type).allowWidening()) {
          boolean literal = ((JSBooleanLiteralTypeImpl)type).getLiteral();
          hasTrueValue |= literal == Boolean.TRUE;
          hasFalseValue |= literal == Boolean.FALSE;
        }
      }
      else if (type instanceof JSBooleanType) {
        hasBoolean = true;
      }
    }
    // A plain boolean already covers both literals, e.g. boolean | true | string leaves boolean |
    // string.
    if (hasBoolean) return StreamEx.of(_types)
      .filter(t -> !(t instanceof JSBooleanLiteralTypeImpl) && !(t instanceof TypeScriptNeverJSTypeImpl));
    // true | false without a boolean member is replaced by a new boolean placed first, which takes
    // the source of the first input; e.g. true | false | number gives boolean | number.
    if (hasTrueValue && hasFalseValue) {
      JSType type = new JSBooleanType(true, _types.iterator().next().getSource(), JSTypeContext.INSTANCE);
      return StreamEx.of(type).append(_types)
        .filter(t -> !(t instanceof JSBooleanLiteralTypeImpl) && !(t instanceof TypeScriptNeverJSTypeImpl));
    }
    return StreamEx.of(_types).filter(t -> !(t instanceof TypeScriptNeverJSTypeImpl));
  }

  public static JSType createUnionType(final @NotNull JSTypeSource source, final JSType... _types) {
    return createUnionType(source, Arrays.asList(_types));
  }

  /**
   * asIntersection selects the mode; in union mode only the flattening step and a call to
   * normalizeIfPossible that returns null run. Zero or one type after flattening is returned
   * untouched, so the later checks always see at least two members.
   */
  static @NotNull Collection<? extends JSType> optimizeIntersectionTypes(final @NotNull Collection<? extends JSType> types,
                                                                         final @NotNull JSTypeSource source,
                                                                         final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                         final boolean asIntersection) {
    Collection<? extends JSType> plainTypes = JSCompositeTypeImpl.flattenAndDeduplicate(types,
                                                                                        Collections.emptySet(), targetKind, !asIntersection);
    if (plainTypes.isEmpty() || plainTypes.size() == 1) {
      return plainTypes;
    }

    if (asIntersection) {
      // Any member that is an instance of JSAnyType, subclasses included, turns the whole
      // intersection into any for the given source.
      if (hasAnyType(plainTypes)) {
        JSType item = ContainerUtil.getFirstItem(plainTypes);
        assert item != null;
        return Collections.singletonList(JSAnyType.get(source));
      }

      // null & {} or undefined & {} is empty, so that pair gives never; the record must have no
      // members for this rule.
      boolean hasNullOrUndefined = false;
      boolean hasEmptyObjectType = false;
      for (JSType type : plainTypes) {
        if (type instanceof JSNullType ||
            type instanceof JSUndefinedType) {
          hasNullOrUndefined = true;
        }

        if (isEmptyObjectType(type)) {
          hasEmptyObjectType = true;
        }
      }
      if (hasNullOrUndefined && hasEmptyObjectType) {
        return Collections.singletonList(new TypeScriptNeverJSTypeImpl(source));
      }
    }

    // removeRedundantSupertypes runs before normalization so that the impossibility checks and
    // distribution see the reduced list.
    if (asIntersection) {
      plainTypes = removeRedundantSupertypes(plainTypes);
    }

    JSType simplifiedType = normalizeIfPossible(plainTypes, source, targetKind, asIntersection);
    if (simplifiedType != null) {
      return Collections.singletonList(simplifiedType);
    }

    return plainTypes;
  }

  /**
   * Returns null for unions and whenever no simplification applies. For intersections it first
   * checks for an impossible combination, then distributes over the first union member only; any
   * later unions are met again by the recursive createIntersectionType calls on each rebuilt list.
   */
  @Nullable
  static JSType normalizeIfPossible(final @NotNull Collection<? extends JSType> plainTypes,
                                    final @NotNull JSTypeSource source,
                                    final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                    boolean intersection) {
    ProgressManager.checkCanceled();
    if (!intersection) return null;

    JSType impossibleType = getTypeForImpossibleTypeCombination(plainTypes, source, targetKind);
    if (impossibleType != null) return impossibleType;

    // distribute the intersection over the first union member: (A | B) & C -> (A & C) | (B & C)
    int i = -1;
    for (JSType type : plainTypes) {
      i++;
      if (!(type instanceof JSUnionType)) continue;

      List<JSType> parts = ((JSUnionType)type).getTypes();
      List<JSType> newParts = new ArrayList<>(parts.size());

      // The copy keeps the original order, and each iteration overwrites only slot i; e.g. for
      // [A|B, C] it builds [A, C] then [B, C] and returns (A & C) | (B & C).
      List<JSType> typesCopy = new ArrayList<>(plainTypes);
      for (JSType part : parts) {
        ProgressManager.checkCanceled();
        typesCopy.set(i, part);
        newParts.add(createIntersectionType(typesCopy, source, targetKind));
      }

      return createUnionType(source, newParts);
    }
    return null;
  }

  /**
   * The object keyword type and anything TypeScriptTypeRelations.isObjectType accepts count as
   * non-null; every other type, primitives included, is not counted.
   */
  private static boolean isDefinitelyNotNull(@NotNull JSType type) {
    // object, Objects
    return type instanceof TypeScriptObjectJSTypeImpl || TypeScriptTypeRelations.isObjectType(type);
  }

  /**
   * Removes two kinds of redundant members and returns the input collection itself when nothing
   * changed. A plain primitive is dropped when a non-widening literal of the same primitive class
   * is present, e.g. "a" & string leaves "a". An empty record is dropped only when every member,
   * the record itself included, passes isDefinitelyNotNull.
   */
  private static @NotNull Collection<? extends JSType> removeRedundantSupertypes(@NotNull Collection<? extends JSType> types) {
    // Set-backed multimap keyed by exact class, so each primitive class maps to all members of
    // that class.
    @NotNull MultiMap<Class<? extends JSType>, JSType> primitives = MultiMap.createSet();
    Set<Class<? extends JSType>> primitiveLiterals = new HashSet<>();
    boolean definitelyNotNull = true;
    boolean hasEmptyObjectType = false;
    for (JSType type : types) {
      if (PRIMITIVES.contains(type.getClass())) {
        primitives.putValue(type.getClass(), type);
      }

      if (type instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)type).allowWidening()) {
        primitiveLiterals.add(((JSPrimitiveLiteralType<?>)type).asPrimitiveType().getClass());
      }
      // an empty record is dropped when all members are non-null, e.g. {} & Array -> Array
      if (isEmptyObjectType(type)) {
        hasEmptyObjectType = true;
      }
      definitelyNotNull &= isDefinitelyNotNull(type);
    }
    boolean processEmptyObjectType = hasEmptyObjectType && definitelyNotNull;
    // Both a literal and a plain primitive must be present; whether their classes match is checked
    // per literal below.
    boolean filterLiteralTypes = !primitiveLiterals.isEmpty() && !primitives.isEmpty();
    if (!filterLiteralTypes && !processEmptyObjectType) {
      return types;
    }

    boolean hasModifications = false;
    List<JSType> newTypes = new ArrayList<>(types);
    if (processEmptyObjectType) {
      hasModifications = true;
      newTypes.removeIf(el -> isEmptyObjectType(el));
    }
    if (filterLiteralTypes) {
      for (Class<? extends JSType> literal : primitiveLiterals) {
        if (primitives.containsKey(literal)) {
          // Removes every occurrence in newTypes of the members grouped under the literal's
          // primitive class.
          newTypes.removeAll(primitives.get(literal));
          hasModifications = true;
        }
      }
    }
    return hasModifications ? newTypes : types;
  }

  /**
   * A record with no members of any kind, such as {}; null is not one.
   */
  private static boolean isEmptyObjectType(@Nullable JSType type) {
    return type instanceof JSRecordType && !((JSRecordType)type).hasMembers();
  }

  /**
   * Exact classes of mutually exclusive primitive kinds, plus object and void; two different
   * entries in one intersection make it never.
   */
  private static final Set<Class<? extends JSType>> IMPOSSIBLE_COMBINATIONS = Set.of(JSNullType.class,
                                                                                     JSUndefinedType.class,
                                                                                     JSStringType.class,
                                                                                     JSNumberType.class,
                                                                                     JSBooleanType.class,
                                                                                     JSBigIntType.class,
                                                                                     JSSymbolType.class,
                                                                                     TypeScriptObjectJSTypeImpl.class,
                                                                                     JSVoidType.class
  );

  /**
   * Scans the members once and returns never as soon as a contradiction appears: two different
   * non-widening literal values, null or undefined together with a primitive, or two distinct
   * classes from IMPOSSIBLE_COMBINATIONS. With resolution allowed, null or undefined mixed only
   * with record types then becomes never under strictNullChecks, and null or undefined otherwise.
   * Under OPTIMIZED_NO_RESOLVE that last step is skipped and the config is not read.
   */
  private static @Nullable JSType getTypeForImpossibleTypeCombination(final @NotNull Collection<? extends JSType> plainTypes,
                                                                      final @NotNull JSTypeSource source,
                                                                      final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;

    Set<Class<? extends JSType>> primitives = new HashSet<>();

    boolean hasNull = false;
    boolean hasUndefined = false;
    boolean hasPrimitive = false;
    boolean isStrictNullChecks = allowResolve && TypeScriptConfigUtil.strictNullChecks(source.getSourceElement());
    boolean hasNonObjectTypes = false;

    final Set<Object> literalValues = new HashSet<>();

    for (JSType type : plainTypes) {

      if (type instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)type).allowWidening()) {
        final Object literal = ((JSPrimitiveLiteralType)type).getLiteral();

        // The first literal is always accepted; a later one that adds a new value means two
        // different values. For example, "a" & "b" gives never, while a repeated "a" does not.
        final boolean isEmpty = literalValues.isEmpty();
        final boolean added = literalValues.add(literal);
        if (!isEmpty && added) {
          return new TypeScriptNeverJSTypeImpl(source);
        }
      }

      if (type instanceof JSNullType) {
        hasNull = true;
      }
      else if (type instanceof JSUndefinedType) {
        hasUndefined = true;
      }
      else {
        // Only members other than null, undefined and records set this flag, so null & {x: string}
        // keeps it false.
        hasNonObjectTypes |= !(type instanceof JSRecordType);
      }
      if (type instanceof JSPrimitiveType) {
        hasPrimitive = true;
      }
      // The flags accumulate, so member order does not matter: string & null and null & string
      // both give never.
      if ((hasNull || hasUndefined) && hasPrimitive) {
        return new TypeScriptNeverJSTypeImpl(source);
      }
      // A primitive member whose isPrimitive() is false is left out of the class check but still
      // counts for the null and primitive flags above.
      if (type instanceof JSPrimitiveType && !((JSPrimitiveType)type).isPrimitive()) continue;
      // A literal counts as its primitive type, so "a" & number records two classes and gives
      // never.
      if (type instanceof JSLiteralType) {
        type = ((JSLiteralType)type).asPrimitiveType();
      }

      Class<? extends JSType> typeClass = type.getClass();
      if (IMPOSSIBLE_COMBINATIONS.contains(typeClass)) {
        primitives.add(typeClass);
      }
      if (primitives.size() > 1) return new TypeScriptNeverJSTypeImpl(source);
    }

    if (!allowResolve) {
      return null;
    }
    // e.g. null & {x: string} gives never with strictNullChecks and null without it; null is
    // checked before undefined.
    if (hasNull && !hasNonObjectTypes) {
      return isStrictNullChecks ? new TypeScriptNeverJSTypeImpl(source) : new JSNullType(source);
    }
    if (hasUndefined && !hasNonObjectTypes) {
      return isStrictNullChecks ? new TypeScriptNeverJSTypeImpl(source) : new JSUndefinedType(source);
    }

    return null;
  }

  private static boolean hasAnyType(final @NotNull Collection<? extends JSType> types) {
    for (JSType type : types) {
      if (type instanceof JSAnyType) return true;
    }
    return false;
  }

  /**
   * Returns null unless there are at least two members and all are JSFunctionTypeImpl instances;
   * the record keeps the call signatures in input order.
   */
  private static @Nullable JSType getContextualForCallSignatures(@NotNull Collection<? extends JSType> types,
                                                                 @NotNull JSTypeSource source) {
    if (types.size() > 1 &&
        ContainerUtil.and(types, type -> type instanceof JSFunctionTypeImpl)) {
      final List<JSRecordTypeImpl.CallSignatureImpl> collect = StreamEx.of(types)
        .select(JSFunctionTypeImpl.class)
        .map(el -> new JSRecordTypeImpl.CallSignatureImpl(false, el))
        .toList();
      return new JSRecordTypeImpl(source, collect);
    }
    return null;
  }

  /**
   * unknown gives never, and never gives the union of the default keyof types. A record without
   * type members, or one that JSRecordTypeImpl does not treat as an object type, is substituted
   * directly without resolving. Any other type becomes a deferred keyof operator type.
   */
  public static @NotNull JSType createKeyOfType(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    if (referencedType instanceof JSUnknownType) {
      return new TypeScriptNeverJSTypeImpl(source);
    }
    if (referencedType instanceof TypeScriptNeverJSTypeImpl) {
      return createUnionType(source, TypeScriptTypeRelations.getDefaultKeyOfTypes(source));
    }
    if (referencedType instanceof JSRecordType &&
        (((JSRecordType)referencedType).getTypeMembers().isEmpty()
         || !JSRecordTypeImpl.isObjectType((JSRecordType)referencedType))) {
      return TypeScriptTypeOperatorJSTypeImpl.substituteRecordTypeNoResolve(((JSRecordType)referencedType), source);
    }

    return new TypeScriptTypeOperatorJSTypeImpl(referencedType, source);
  }

  /**
   * Tries the shortcuts in order and returns the first that applies, so moving a check changes
   * results. For example, any checked against a template literal gives never only because that
   * check comes before the general any case, which would return typeIfTrue | typeIfFalse. Falls
   * back to a deferred conditional type.
   */
  public static JSType createConditionalType(final @NotNull JSTypeSource source,
                                             final @NotNull JSType checkedType,
                                             final @NotNull JSType testType,
                                             final @NotNull JSType typeIfTrue,
                                             final @NotNull JSType typeIfFalse) {
    if (checkedType.isEquivalentTo(testType, new ProcessingContext(), false)) {
      return typeIfTrue;
    }
    // runtime-always-false condition
    if (checkedType instanceof JSRecordType &&
        !((JSRecordType)checkedType).hasMembers() &&
        (testType instanceof JSArrayType || testType instanceof JSPrimitiveType)) {
      return typeIfFalse;
    }
    if (checkedType instanceof TypeScriptNeverJSTypeImpl) {
      return typeIfTrue;
    }
    if (checkedType instanceof JSAnyType && testType instanceof JSTemplateLiteralType) {
      return new TypeScriptNeverJSTypeImpl(source);
    }
    // A non-unknown any takes both branches, e.g. any extends string ? 1 : 2 gives 1 | 2; unknown
    // falls through to the later cases.
    if (checkedType instanceof JSAnyType && !(checkedType instanceof JSUnknownType)) {
      return JSCompositeTypeFactory.createUnionType(source, typeIfTrue, typeIfFalse);
    }
    // A primitive checked against object, symbol or a record with call signatures takes the false
    // branch.
    if (checkedType instanceof JSPrimitiveType &&
        (testType instanceof TypeScriptObjectJSTypeImpl ||
         testType instanceof JSSymbolType ||
         (testType instanceof JSRecordType && !((JSRecordType)testType).getCallSignatures().isEmpty()))) {
      return typeIfFalse;
    }

    // These two shortcuts apply only when typeIfTrue contains no foreign generic parameter, as
    // JSTypeUtils.hasForeignGenericParameter reports.
    if (!JSTypeUtils.hasForeignGenericParameter(typeIfTrue)) {
      if (checkedType instanceof JSArrayType &&
          testType instanceof TypeScriptObjectJSTypeImpl) {
        return typeIfTrue;
      }
      if (typeIfTrue.isEquivalentTo(typeIfFalse, new ProcessingContext(), false)) {
        return typeIfTrue;
      }
    }

    // Distribution happens only when the source element is a conditional type node whose written
    // checked type is a generic parameter. Each union member replaces the checked type inside both
    // branches and is evaluated recursively, so A | B gives the result for A unioned with the
    // result for B, built with the union's own source.
    if (checkedType instanceof JSUnionType &&
        isSimpleDistributedConditional(source)) {
      final List<JSType> types = ((JSUnionOrIntersectionType)checkedType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      for (JSType type : types) {
        newTypes.add(
          createConditionalType(source, type,
                                testType,
                                TypeScriptConditionalTypeJSTypeImpl
                                  .replaceCheckedType(checkedType, type, typeIfTrue),
                                TypeScriptConditionalTypeJSTypeImpl
                                  .replaceCheckedType(checkedType, type, typeIfFalse)));
      }
      return JSCompositeTypeFactory.createUnionType(checkedType.getSource(), newTypes);
    }
    JSType literalMatch = processAsLiterals(checkedType, testType, typeIfTrue, typeIfFalse);
    if (literalMatch != null) return literalMatch;

    return new TypeScriptConditionalTypeJSTypeImpl(source, checkedType, testType, typeIfTrue, typeIfFalse);
  }

  /**
   * Returns false when the source element is not a conditional type node or when its checked-type
   * node is absent.
   */
  private static boolean isSimpleDistributedConditional(@NotNull JSTypeSource source) {
    final TypeScriptConditionalType typeNode =
      ObjectUtils.tryCast(source.getSourceElement(), TypeScriptConditionalType.class);
    if (typeNode == null) return false;

    final TypeScriptType checkedTypeNode = typeNode.getCheckedType();
    if (checkedTypeNode == null) return false;

    final JSType checkedType = checkedTypeNode.getJSType();
    return checkedType instanceof TypeScriptGenericParameterImpl ||
           checkedType instanceof TypeScriptConditionalTypeGenericParameterImpl;
  }

  /**
   * An any or never owner absorbs the index, and a never or any index wins next, e.g.
   * never[string] is never and T[any] is any. A non-widening string literal key on a record
   * returns that property's type, including optionality, when the property is found. A mapped type
   * indexed by its own key type yields its result type directly, unless that result contains a
   * foreign generic parameter. Anything else becomes a deferred indexed access type.
   */
  public static @NotNull JSType createIndexedAccessType(@NotNull JSType owner,
                                                        @NotNull JSType parameterType,
                                                        @NotNull JSTypeSource source) {
    // any[something] and never[something]
    if (owner instanceof JSAnyType || owner instanceof TypeScriptNeverJSTypeImpl) {
      return owner;
    }
    if (parameterType instanceof TypeScriptNeverJSTypeImpl) {
      return parameterType;
    }
    if (parameterType instanceof JSAnyType) {
      return parameterType;
    }

    if (owner instanceof JSRecordType && parameterType instanceof JSStringLiteralTypeImpl && !((JSStringLiteralTypeImpl)parameterType).allowWidening()) {
      final JSRecordType.PropertySignature signature = ((JSRecordType)owner).findPropertySignature(((JSStringLiteralTypeImpl)parameterType).getLiteral());
      if (signature != null) {
        JSType jsType = signature.getJSTypeWithOptionality();
        if (jsType != null) {
          return jsType;
        }
      }
    }

    if (owner instanceof TypeScriptMappedJSTypeImpl) {
      final JSType type = ((TypeScriptMappedJSTypeImpl)owner).getParameterType();
      final JSType resultType = ((TypeScriptMappedJSTypeImpl)owner).getResultType();

      if (!JSTypeUtils.hasForeignGenericParameter(resultType) &&
          parameterType.isEquivalentTo(type, new ProcessingContext(), false)) {
        return resultType;
      }
    }
    return new TypeScriptIndexedAccessJSTypeImpl(owner, parameterType, source);
  }

  /**
   * any keys give a record with string, number and symbol index signatures of resultType, and
   * keyof any gives the same record. never keys, keyof unknown and keyof never give an empty
   * record. All other keys build a deferred mapped type with every flag passed through.
   */
  public static JSType createMappedType(final @NotNull JSTypeSource source,
                                        final boolean isReadonly,
                                        final boolean isOptional,
                                        final boolean isMinusReadonly,
                                        final boolean isMinusOptional,
                                        final @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                        final @NotNull JSType parameterType,
                                        final @NotNull JSType resultType,
                                        final @Nullable JSType namedType) {
    if (parameterType instanceof JSAnyType) {
      return createDefaultIndexersRecord(source, resultType);
    }

    if (parameterType instanceof TypeScriptNeverJSTypeImpl) {
      return new JSSimpleRecordTypeImpl(source, Collections.emptyList());
    }
    if (parameterType instanceof TypeScriptTypeOperatorJSTypeImpl) {
      final JSType referencedType = ((TypeScriptTypeOperatorJSTypeImpl)parameterType).getReferencedType();
      if (referencedType instanceof JSUnknownType ||
          referencedType instanceof TypeScriptNeverJSTypeImpl) {
        return new JSSimpleRecordTypeImpl(source, Collections.emptyList());
      }
      if (referencedType instanceof JSAnyType) {
        return createDefaultIndexersRecord(source, resultType);
      }
    }
    return new TypeScriptMappedJSTypeImpl(source, isReadonly, isOptional, isMinusReadonly, isMinusOptional, parameterId, parameterType,
                                          resultType, namedType);
  }

  /**
   * Primitives and any are returned unchanged. A generic whose base is a Promise named type with
   * exactly one argument is unwrapped one level, so Promise<Promise<X>> gives Promise<X>.
   * Everything else, including a Promise generic with no arguments, becomes a deferred awaited
   * type.
   */
  public static JSType createAwaitedType(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    if (referencedType instanceof JSPrimitiveType ||
        referencedType instanceof JSAnyType) {
      return referencedType;
    }
    if (referencedType instanceof JSGenericTypeImpl &&
        JSTypeUtils.isPromiseNamedType(((JSGenericTypeImpl)referencedType).getType())) {
      final List<JSType> arguments = ((JSGenericTypeImpl)referencedType).getArguments();
      if (arguments.size() == 1) {
        return arguments.get(0);
      }
    }
    return new TypeScriptAwaitedJSTypeImpl(referencedType, source);
  }

  /**
   * Each of the three index signatures is built without a PSI element.
   */
  private static @NotNull JSSimpleRecordTypeImpl createDefaultIndexersRecord(@NotNull JSTypeSource source,
                                                                             @NotNull JSType resultType) {
    return new JSSimpleRecordTypeImpl(source, Arrays.asList(
      new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), resultType, (PsiElement)null, false),
      new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, source, JSTypeContext.INSTANCE), resultType, (PsiElement)null, false),
      new JSRecordTypeImpl.IndexSignatureImpl(new JSSymbolType(true, source, JSTypeContext.INSTANCE), resultType, (PsiElement)null, false)
    ));
  }

  /**
   * Returns null when none of its cases apply, so the caller builds the deferred type. keyof any
   * or any primitive checked against never takes the false branch. Two non-widening literals take
   * the false branch when their primitive classes differ, e.g. "1" against 1; otherwise their
   * values are compared, so "a" against "a" gives typeIfTrue.
   */
  private static @Nullable JSType processAsLiterals(final @NotNull JSType checkedType,
                                                    final @NotNull JSType testType,
                                                    final @NotNull JSType typeIfTrue,
                                                    final @NotNull JSType typeIfFalse) {
    if (checkedType instanceof JSKeyofType &&
        ((JSKeyofType)checkedType).getReferencedType() instanceof JSAnyType &&
        testType instanceof TypeScriptNeverJSTypeImpl) {
      return typeIfFalse;
    }
    if (checkedType instanceof JSPrimitiveType && testType instanceof TypeScriptNeverJSTypeImpl) {
      return typeIfFalse;
    }
    if (checkedType instanceof JSPrimitiveLiteralType &&
        testType instanceof JSPrimitiveLiteralType &&
        !((JSLiteralType)checkedType).allowWidening() &&
        !((JSLiteralType)testType).allowWidening()) {
      JSType left = ((JSLiteralType)checkedType).asPrimitiveType();
      JSType right = ((JSLiteralType)testType).asPrimitiveType();
      if (left.getClass() != right.getClass()) {
        return typeIfFalse;
      }
      return !Objects.equals(((JSPrimitiveLiteralType<?>)checkedType).getLiteral(), ((JSPrimitiveLiteralType<?>)testType).getLiteral())
             ? typeIfFalse
             : typeIfTrue;
    }
    return null;
  }
}
