/*
 * Static factory methods that build TypeScript and JavaScript composite types: intersections,
 * contextual unions, tuples, unions, keyof, conditional, indexed access, mapped and awaited types.
 * Each method first checks for inputs that reduce to a simpler type and only otherwise constructs
 * a new composite instance. Intersections and contextual unions share optimizeIntersectionTypes,
 * which flattens and deduplicates the members. For intersections only, it then also collapses any,
 * primitives covered by their own literals, impossible combinations and union members, recursing
 * back into createIntersectionType and createUnionType. No mutable state is kept; the two class
 * sets are immutable and compared by exact runtime class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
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
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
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
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder of static factories; every result is either one of the inputs, a shared
 * singleton, or a freshly constructed type carrying the given source.
 */
public class JSCompositeTypeFactory {
  /**
   * Matched with getClass() in collapseWithLiterals, so only these exact classes count as
   * widenable primitives, not subclasses.
   */
  private static final Set<Class<? extends JSType>>
    PRIMITIVES = ContainerUtil.immutableSet(JSStringType.class, JSNumberType.class, JSBooleanType.class, JSBigIntType.class);
  /**
   * When two different classes from this set occur in one intersection, it is impossible and
   * becomes never, e.g. string & number; literals are mapped to their primitive class before the
   * lookup.
   */
  private static final Set<Class<? extends JSType>> IMPOSSIBLE_COMBINATIONS =
    ContainerUtil.immutableSet(
      JSNullType.class, JSUndefinedType.class, JSStringType.class, JSNumberType.class, JSBooleanType.class, JSBigIntType.class,
      JSSymbolType.class, TypeScriptObjectJSTypeImpl.class, JSVoidType.class);

  /**
   * Same as the three-argument form with allowResolve false, so deduplication uses the no-resolve
   * optimization kind.
   */
  public static @NotNull JSType createIntersectionType(final @NotNull Collection<? extends JSType> types, final @NotNull JSTypeSource source) {
    return createIntersectionType(types, source, false);
  }

  public static @NotNull JSType createIntersectionType(final @NotNull Collection<? extends JSType> types, final @NotNull JSTypeSource source,
                                                       final boolean allowResolve) {
    Collection<? extends JSType> resultTypes = optimizeIntersectionTypes(types, source, allowResolve, true);
    if (resultTypes.size() == 0) {
      // An intersection that optimizes away to nothing yields unknown, picking the TypeScript or
      // JavaScript singleton by the source.
      return source.isTypeScript() ? JSUnknownType.TS_INSTANCE : JSUnknownType.JS_INSTANCE;
    }
    if (resultTypes.size() == 1) {
      return resultTypes.iterator().next();
    }

    // More than one member remains after optimization, so flattenTypes is given the intersection
    // class as the kind to flatten before the composite is built.
    return new JSIntersectionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(resultTypes.stream(), JSIntersectionType.class));
  }

  /**
   * If more than one type is given and every one is a JSFunctionTypeImpl, the result is a single
   * record of call signatures. Otherwise the types are only flattened and deduplicated
   * (asIntersection false skips all intersection rules), and an empty result becomes any.
   */
  public static @NotNull JSType createContextualUnionType(final @NotNull Collection<? extends JSType> types, final @NotNull JSTypeSource source) {
    final JSType result = getContextualForCallSignatures(types, source);
    if (result != null) {
      return result;
    }
    Collection<? extends JSType> results = optimizeIntersectionTypes(types, source, true, false);
    if (results.size() == 0) {
      return JSAnyType.get(source);
    }
    if (results.size() == 1) {
      return results.iterator().next();
    }

    return new JSContextualUnionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(results.stream(), JSContextualUnionTypeImpl.class));
  }

  /** A tuple with element names, one per element; without names it is built as below. */
  public static @NotNull JSType createTupleType(final @NotNull JSTypeSource source,
                                                final @NotNull List<? extends JSType> types,
                                                final @NotNull List<String> names,
                                                final boolean strict,
                                                final int firstOptional,
                                                final boolean isReadonly) {
    // An empty names list falls back to the unnamed overload, which also applies its single-spread
    // shortcut; a non-empty list is passed through as is.
    if (names.isEmpty()) return createTupleType(source, types, strict, firstOptional, isReadonly);
    return new JSTupleTypeImpl(source, types, names, strict, firstOptional, isReadonly);
  }

  public static @NotNull JSType createTupleType(final @NotNull JSTypeSource source,
                                                final @NotNull Collection<? extends JSType> _types,
                                                final boolean strict,
                                                final int firstOptional,
                                                final boolean isReadonly) {
    // A tuple whose only element is a spread is turned into a plain or readonly array of the
    // spread's component type, depending on isReadonly.
    if (_types.size() == 1) {
      final JSType singleType = _types.iterator().next();
      if (singleType instanceof JSSpreadType) {
        final JSType componentType = ((JSSpreadType)singleType).getComponentType();
        if (!isReadonly) {
          return new JSArrayTypeImpl(componentType, source);
        }
        return new JSReadonlyArrayTypeImpl(componentType, source);
      }
    }
    return new JSTupleTypeImpl(source, _types, strict, firstOptional, isReadonly);
  }

  /**
   * Zero members give never, and one member is returned untouched, so a lone boolean literal or
   * never is not collapsed. If collapsing removes every member (all were never), the result is
   * also never.
   */
  public static JSType createUnionType(final @NotNull JSTypeSource source, final @NotNull Collection<? extends JSType> _types) {
    if (_types.size() == 0) {
      return new TypeScriptNeverJSTypeImpl(source);
    }
    if (_types.size() == 1) {
      return _types.iterator().next();
    }

    final List<JSType> flattenedTypes =
      JSCompositeTypeBaseImpl.flattenTypes(collapseTypesForUnion(_types, source.isJavaScript()), JSUnionType.class);

    if (flattenedTypes.size() == 0) {
      return new TypeScriptNeverJSTypeImpl(source);
    }
    if (flattenedTypes.size() == 1) {
      return flattenedTypes.iterator().next();
    }

    return new JSCompositeTypeImpl(source, flattenedTypes);
  }

  /**
   * Returns the members to keep in a union. In TypeScript, the first any that is not unknown
   * replaces the whole union. Boolean literals that allow widening are not counted as true or
   * false, but they are still removed once boolean is present or synthesized. never is always
   * dropped.
   */
  public static @NotNull Stream<? extends JSType> collapseTypesForUnion(final @NotNull Collection<? extends JSType> _types, boolean isJavaScript) {
    boolean hasBoolean = false;
    boolean hasTrueValue = false;
    boolean hasFalseValue = false;

    for (JSType type : _types) {
      if (type instanceof JSAnyType && !isJavaScript && !(type instanceof JSUnknownType)) return Stream.of(type);

      if (type instanceof JSBooleanLiteralTypeImpl) {
        // Only non-widening literals count toward the true/false pair, so a widening true plus a
        // non-widening false does not produce boolean.
        if (!((JSBooleanLiteralTypeImpl)type).allowWidening()) {
          final boolean literal = ((JSBooleanLiteralTypeImpl)type).getLiteral();
          hasTrueValue |= literal == Boolean.TRUE;
          hasFalseValue |= literal == Boolean.FALSE;
        }
        continue;
      }

      if (type instanceof JSBooleanType) {
        hasBoolean = true;
      }
    }

    // boolean already covers every boolean literal, so all of them are dropped along with never,
    // e.g. boolean | true | never gives boolean.
    if (hasBoolean) {
      return _types.stream()
        .filter(t -> !(t instanceof JSBooleanLiteralTypeImpl) && !(t instanceof TypeScriptNeverJSTypeImpl));
    }

    // 'true | false' collapses to 'boolean'
    if (hasTrueValue && hasFalseValue) {
      // The synthesized boolean takes the source of the first member and is placed ahead of the
      // remaining non-boolean-literal members.
      final JSType type = new JSBooleanType(true, _types.iterator().next().getSource(), JSTypeContext.INSTANCE);
      return StreamEx.of(type).append(_types)
        .filter(t -> !(t instanceof JSBooleanLiteralTypeImpl) && !(t instanceof TypeScriptNeverJSTypeImpl));
    }

    return _types.stream().filter(t -> !(t instanceof TypeScriptNeverJSTypeImpl));
  }

  public static JSType createUnionType(final @NotNull JSTypeSource source, final JSType... _types) {
    return createUnionType(source, Arrays.asList(_types));
  }

  /**
   * The resolve flag selects the optimization kind for flattenAndDeduplicate, and the last
   * argument is true only for contextual unions. Results of size zero or one are returned before
   * any intersection rule runs.
   */
  static @NotNull Collection<? extends JSType> optimizeIntersectionTypes(final @NotNull Collection<? extends JSType> types,
                                                                         final @NotNull JSTypeSource source,
                                                                         final boolean allowResolve,
                                                                         final boolean asIntersection) {
    Collection<? extends JSType> plainTypes = JSCompositeTypeImpl.flattenAndDeduplicate(
      types, Collections.emptySet(),
      allowResolve ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                   : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE,
      !asIntersection);

    if (plainTypes.size() == 0) {
      return plainTypes;
    }
    if (plainTypes.size() == 1) {
      return plainTypes;
    }

    // Any JSAnyType member, including an unknown if it is a subtype, absorbs the whole
    // intersection into a single any of the given source.
    if (asIntersection && hasAnyType(plainTypes)) {
      final JSType item = ContainerUtil.getFirstItem(plainTypes);
      assert item != null;
      return Collections.singletonList(JSAnyType.get(source));
    }

    if (asIntersection) {
      plainTypes = collapseWithLiterals(plainTypes);
    }

    // A non-null normalized type replaces the whole member list as a one-element list; otherwise
    // the possibly literal-collapsed members are kept.
    final JSType simplifiedType = normalizeIfPossible(plainTypes, source, allowResolve, asIntersection);
    return simplifiedType != null ? Collections.singletonList(simplifiedType) : plainTypes;
  }

  /**
   * Returns null for non-intersections. For intersections, impossible combinations are checked
   * first, then the intersection is distributed over the first union member. checkCanceled lets
   * this possibly recursive work be interrupted.
   */
  static @Nullable JSType normalizeIfPossible(final @NotNull Collection<? extends JSType> plainTypes,
                                              final @NotNull JSTypeSource source,
                                              final boolean allowResolve,
                                              final boolean intersection) {
    ProgressManager.checkCanceled();
    if (!intersection) return null;

    final JSType impossibleType = getTypeForImpossibleTypeCombination(plainTypes, source);
    if (impossibleType != null) {
      return impossibleType;
    }

    // distribute the intersection over the first union member: (A | B) & C -> (A & C) | (B & C)
    int i = -1;
    // Index i tracks the position of the union so each of its parts can replace it in a copy. For
    // [A | B, C], i is 0, which gives A & C and B & C, and these are joined into a union. A later
    // union among the members is distributed by the recursive createIntersectionType calls.
    for (JSType type : plainTypes) {
      i++;
      if (!(type instanceof JSUnionType)) continue;

      final List<JSType> parts = ((JSUnionType)type).getTypes();
      final List<JSType> newParts = new ArrayList<>(parts.size());
      final List<JSType> typesCopy = new ArrayList<>(plainTypes);
      for (JSType part : parts) {
        ProgressManager.checkCanceled();
        typesCopy.set(i, part);
        newParts.add(createIntersectionType(typesCopy, source, allowResolve));
      }
      return createUnionType(source, newParts);
    }
    return null;
  }

  /**
   * Drops a primitive when a non-widening literal of the same primitive kind is present, e.g.
   * string & "a" keeps only "a". The original collection is returned unchanged when nothing is
   * removed.
   */
  private static @NotNull Collection<? extends JSType> collapseWithLiterals(final @NotNull Collection<? extends JSType> types) {
    final @NotNull MultiMap<Class<? extends JSType>, JSType> primitives = MultiMap.createSet();
    final Set<Class<? extends JSType>> primitiveLiterals = new HashSet<>();

    for (JSType type : types) {
      // The MultiMap is set-based, so duplicate primitive instances are stored once, but removeAll
      // still strips every equal occurrence from the copy.
      if (PRIMITIVES.contains(type.getClass())) {
        primitives.putValue(type.getClass(), type);
      }
      if (type instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)type).allowWidening()) {
        primitiveLiterals.add(((JSPrimitiveLiteralType)type).asPrimitiveType().getClass());
      }
    }
    // a primitive intersected with one of its literals is reduced to the literal
    if (!primitiveLiterals.isEmpty() && !primitives.isEmpty()) {
      boolean hasModifications = false;
      final List<JSType> newTypes = new ArrayList<>(types);
      for (Class<? extends JSType> literal : primitiveLiterals) {
        if (primitives.containsKey(literal)) {
          newTypes.removeAll(primitives.get(literal));
          hasModifications = true;
        }
      }
      return hasModifications ? newTypes : types;
    }
    return types;
  }

  /**
   * Detects intersections that cannot hold a value. It returns never, null or undefined, or null
   * when the combination may be valid. Every check inside the loop runs after each member, so the
   * outcome does not depend on the order of members.
   */
  private static @Nullable JSType getTypeForImpossibleTypeCombination(final @NotNull Collection<? extends JSType> plainTypes,
                                                                      final @NotNull JSTypeSource source) {
    final Set<Class<? extends JSType>> primitives = new HashSet<>();
    boolean hasNull = false;
    boolean hasUndefined = false;
    boolean hasPrimitive = false;
    final boolean isStrictNullChecks = TypeScriptConfigUtil.strictNullChecks(source.getSourceElement());
    boolean hasNonObjectTypes = false;
    final Set<Object> literalValues = new HashSet<>();

    for (JSType type : plainTypes) {
      // two distinct non-widening literals can never intersect
      if (type instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)type).allowWidening()) {
        Object literal = ((JSPrimitiveLiteralType)type).getLiteral();
        boolean isEmpty = literalValues.isEmpty();
        boolean added = literalValues.add(literal);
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
        // Any member other than null, undefined or a record type marks the intersection as holding
        // non-object types, which blocks the null/undefined result after the loop.
        hasNonObjectTypes |= !(type instanceof JSRecordType);
      }

      if (type instanceof JSPrimitiveType) {
        hasPrimitive = true;
      }
      // Null or undefined together with a primitive, in either order, is impossible, e.g. null &
      // string becomes never.
      if ((hasNull || hasUndefined) && hasPrimitive) {
        return new TypeScriptNeverJSTypeImpl(source);
      }

      // Primitive types whose isPrimitive() is false are left out of the class-clash check below.
      if (type instanceof JSPrimitiveType && !((JSPrimitiveType)type).isPrimitive()) continue;

      if (type instanceof JSLiteralType) {
        // A literal is replaced by its primitive type so that, for example, "a" & 1 registers the
        // string and number classes.
        type = ((JSLiteralType)type).asPrimitiveType();
      }

      @SuppressWarnings("unchecked") final Class<? extends JSType> typeClass = (Class<? extends JSType>)type.getClass();

      if (IMPOSSIBLE_COMBINATIONS.contains(typeClass)) {
        primitives.add(typeClass);
      }

      // A second distinct class from IMPOSSIBLE_COMBINATIONS means a clash such as string & number
      // or symbol & object.
      if (primitives.size() > 1) {
        return new TypeScriptNeverJSTypeImpl(source);
      }
    }

    // Only null or undefined mixed with record types remain. Under strictNullChecks of the source
    // element this is never; otherwise null (or undefined) itself, e.g. null & {x: number} gives
    // null. null is checked before undefined.
    if (hasNull && !hasNonObjectTypes) {
      return isStrictNullChecks ? new TypeScriptNeverJSTypeImpl(source) : new JSNullType(source);
    }
    if (hasUndefined && !hasNonObjectTypes) {
      return isStrictNullChecks ? new TypeScriptNeverJSTypeImpl(source) : new JSUndefinedType(source);
    }
    return null;
  }

  /**
   * Linear scan using instanceof, so subclasses of JSAnyType also match.
   */
  private static boolean hasAnyType(final @NotNull Collection<? extends JSType> types) {
    for (JSType type : types) {
      if (type instanceof JSAnyType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each function becomes one call signature, in input order, flagged by whether its getNewType()
   * is non-null. A single function, or any non-function member, returns null so that normal union
   * building proceeds.
   */
  private static @Nullable JSType getContextualForCallSignatures(final @NotNull Collection<? extends JSType> types,
                                                                final @NotNull JSTypeSource source) {
    if (types.size() > 1 && types.stream().allMatch(el -> el instanceof JSFunctionTypeImpl)) {
      final List<JSRecordTypeImpl.CallSignatureImpl> collect = StreamEx.of(types)
        .select(JSFunctionTypeImpl.class)
        .map(el -> new JSRecordTypeImpl.CallSignatureImpl(el.getNewType() != null, el))
        .toList();
      return new JSRecordTypeImpl(source, collect);
    }
    return null;
  }

  /**
   * keyof unknown and keyof of a record with no members both give never. keyof never gives the
   * union of the default keyof types for the source. Everything else becomes a deferred type
   * operator.
   */
  public static @NotNull JSType createKeyOfType(@NotNull JSType referencedType, final @NotNull JSTypeSource source) {
    if (!(referencedType instanceof JSUnknownType) && (!(referencedType instanceof JSRecordType) || !((JSRecordType)referencedType)
      .getTypeMembers().isEmpty())) {
      if (referencedType instanceof TypeScriptNeverJSTypeImpl) {
        return createUnionType(source, TypeScriptTypeRelations.getDefaultKeyOfTypes(source));
      }
      return new TypeScriptTypeOperatorJSTypeImpl(referencedType, source);
    }
    return new TypeScriptNeverJSTypeImpl(source);
  }

  /**
   * Checks run in a fixed order and the first match wins. An any test type, or a checked type
   * equivalent to the test, gives the true branch. A non-unknown any checked type gives both
   * branches as a union. A primitive tested against the object type gives the false branch.
   */
  public static JSType createConditionalType(final @NotNull JSTypeSource source,
                                             final @NotNull JSType checkedType,
                                             final @NotNull JSType testType,
                                             final @NotNull JSType typeIfTrue,
                                             final @NotNull JSType typeIfFalse) {
    if (testType instanceof JSAnyType || checkedType.isEquivalentTo(testType, new ProcessingContext(), false)) {
      return typeIfTrue;
    }
    if (checkedType instanceof JSAnyType && !(checkedType instanceof JSUnknownType)) {
      return createUnionType(source, typeIfTrue, typeIfFalse);
    }
    if (checkedType instanceof JSPrimitiveType && testType instanceof TypeScriptObjectJSTypeImpl) {
      return typeIfFalse;
    }
    // These shortcuts run only when the true branch has no foreign generic parameter. In that case
    // an array tested against the object type, or two equivalent branches, gives the true branch.
    if (!JSTypeUtils.hasForeignGenericParameter(typeIfTrue)) {
      if (checkedType instanceof JSArrayType && testType instanceof TypeScriptObjectJSTypeImpl) {
        return typeIfTrue;
      }
      if (typeIfTrue.isEquivalentTo(typeIfFalse, new ProcessingContext(), false)) {
        return typeIfTrue;
      }
    }
    // Literal and never comparisons come last; if they decide nothing, the conditional stays
    // deferred as its own type.
    final JSType literalMatch = processAsLiterals(checkedType, testType, typeIfTrue, typeIfFalse);
    if (literalMatch != null) return literalMatch;
    return new TypeScriptConditionalTypeJSTypeImpl(source, checkedType, testType, typeIfTrue, typeIfFalse);
  }

  /**
   * An any owner is returned as is. A record indexed by a non-widening string literal gives that
   * property's type including optionality, when the property exists and has a type. A mapped type
   * indexed by its own parameter type gives its result type. All other cases are deferred.
   */
  public static @NotNull JSType createIndexedAccessType(final @NotNull JSType owner, final @NotNull JSType parameterType, @NotNull JSTypeSource source) {
    if (owner instanceof JSAnyType) {
      return owner;
    }
    if (owner instanceof JSRecordType && parameterType instanceof JSStringLiteralTypeImpl && !((JSStringLiteralTypeImpl)parameterType).allowWidening()) {
      final JSRecordType.PropertySignature signature =
        ((JSRecordType)owner).findPropertySignature(((JSStringLiteralTypeImpl)parameterType).getLiteral());

      if (signature != null) {
        JSType jsType = signature.getJSTypeWithOptionality();
        if (jsType != null) return jsType;
      }
    }
    if (owner instanceof TypeScriptMappedJSTypeImpl) {
      final JSType type = ((TypeScriptMappedJSTypeImpl)owner).getParameterType();
      final JSType resultType = ((TypeScriptMappedJSTypeImpl)owner).getResultType();
      // The mapped shortcut is taken only when the result type has no foreign generic parameter
      // and the key is equivalent to the mapping parameter.
      if (!JSTypeUtils.hasForeignGenericParameter(resultType)
          && parameterType.isEquivalentTo(type, new ProcessingContext(), false)) {
        return resultType;
      }
    }
    return new TypeScriptIndexedAccessJSTypeImpl(owner, parameterType, source);
  }

  /**
   * A parameter of any, or keyof any, gives a record with one string index signature mapped to the
   * result type. A parameter of never, keyof unknown or keyof never gives an empty record. Other
   * parameters build a mapped type with all the modifier flags.
   */
  public static JSType createMappedType(@NotNull JSTypeSource source,
                                        boolean isReadonly,
                                        boolean isOptional,
                                        boolean isMinusReadonly,
                                        boolean isMinusOptional,
                                        @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                        @NotNull JSType parameterType,
                                        @NotNull JSType resultType) {
    if (parameterType instanceof JSAnyType) {
      return createSingleIndexerRecord(source, resultType);
    }
    if (parameterType instanceof TypeScriptNeverJSTypeImpl) {
      return new JSSimpleRecordTypeImpl(source, Collections.emptyList());
    }
    if (parameterType instanceof TypeScriptTypeOperatorJSTypeImpl) {
      final JSType referencedType = ((TypeScriptTypeOperatorJSTypeImpl)parameterType).getReferencedType();
      if (referencedType instanceof JSUnknownType || referencedType instanceof TypeScriptNeverJSTypeImpl) {
        return new JSSimpleRecordTypeImpl(source, Collections.emptyList());
      }
      else if (referencedType instanceof JSAnyType) {
        return createSingleIndexerRecord(source, resultType);
      }
    }
    return new TypeScriptMappedJSTypeImpl(source, isReadonly, isOptional, isMinusReadonly, isMinusOptional, parameterId, parameterType, resultType);
  }

  /**
   * Primitives and any are returned unchanged. A generic whose base type is Promise-named and has
   * exactly one argument is unwrapped once to that argument, e.g. Promise<number> gives number.
   * Anything else is deferred.
   */
  public static JSType createAwaitedType(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    if (referencedType instanceof JSPrimitiveType || referencedType instanceof JSAnyType) return referencedType;
    if (referencedType instanceof JSGenericTypeImpl && JSTypeUtils.isPromiseNamedType(((JSGenericTypeImpl)referencedType).getType())) {
      final List<JSType> arguments = ((JSGenericTypeImpl)referencedType).getArguments();
      if (arguments.size() == 1) {
        return arguments.get(0);
      }
    }
    return new TypeScriptAwaitedJSTypeImpl(referencedType, source);
  }

  /**
   * The single index signature uses a string key, no PSI element and a false final flag, with the
   * given result type as its value type.
   */
  private static @NotNull JSSimpleRecordTypeImpl createSingleIndexerRecord(@NotNull JSTypeSource source, @NotNull JSType resultType) {
    return new JSSimpleRecordTypeImpl(
      source,
      Collections.singletonList(new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), resultType,
                                                                        (PsiElement)null, false)));
  }

  /**
   * Decides a conditional from literal or never operands, or returns null to leave it undecided.
   * keyof any or a primitive tested against never gives the false branch. Two non-widening
   * literals of different primitive kinds give the false branch. Otherwise the branch depends on
   * literal equality, e.g. "a" vs "a" is true and "a" vs "b" is false.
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

    if (checkedType instanceof JSPrimitiveLiteralType && testType instanceof JSPrimitiveLiteralType &&
        !((JSLiteralType)checkedType).allowWidening() && !((JSLiteralType)testType).allowWidening()) {
      if (!((JSLiteralType)checkedType).asPrimitiveType().isEquivalentTo(
        ((JSLiteralType)testType).asPrimitiveType(), new ProcessingContext(), false)) {
        return typeIfFalse;
      }
      return Objects.equals(((JSPrimitiveLiteralType)checkedType).getLiteral(), ((JSPrimitiveLiteralType)testType).getLiteral()) ? typeIfTrue : typeIfFalse;
    }

    return null;
  }
}
