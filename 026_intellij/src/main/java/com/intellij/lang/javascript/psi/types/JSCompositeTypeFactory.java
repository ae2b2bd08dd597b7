/*
 * Builds composite TypeScript and JavaScript types (intersections, unions, contextual unions,
 * tuples, keyof, conditional, indexed access, mapped and awaited types), returning a simpler type
 * when the inputs allow it and otherwise wrapping them in the matching implementation class.
 * Intersections pass through optimizeIntersectionTypes. It flattens and deduplicates the members,
 * lets an any member absorb the rest, and drops widened primitives that a non-widening literal
 * already covers. normalizeIfPossible then reduces impossible combinations to never, null or
 * undefined, or distributes over a union member by calling back into createIntersectionType and
 * createUnionType. Unions pass through collapseTypesForUnion, which removes never and merges
 * boolean literals. The only shared state is two immutable sets of type classes.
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

public class JSCompositeTypeFactory {
  /**
   * Matched by exact getClass() in collapseWithLiterals, so subclasses of these classes are not
   * counted as plain primitives.
   */
  private static final Set<Class<? extends JSType>> PRIMITIVES = ContainerUtil.immutableSet(
      JSStringType.class,
      JSNumberType.class,
      JSBooleanType.class,
      JSBigIntType.class
  );

  /**
   * Looked up by exact class in getTypeForImpossibleTypeCombination; two different classes from
   * this set in one intersection make it never, e.g. string & number.
   */
  private static final Set<Class<? extends JSType>> IMPOSSIBLE_COMBINATIONS = ContainerUtil.immutableSet(
    JSNullType.class,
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
   * Resolution stays off in this overload.
   */
  public static @NotNull JSType createIntersectionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    return createIntersectionType(types, source, false);
  }

  public static @NotNull JSType createIntersectionType(@NotNull Collection<? extends JSType> types,
                                                      @NotNull JSTypeSource source,
                                                      boolean allowResolve) {
    Collection<? extends JSType> resultTypes = optimizeIntersectionTypes(types, source, allowResolve, true);
    // An empty result becomes unknown for the source's dialect; a single survivor is returned
    // unwrapped, so no one-member intersection is ever built.
    if (resultTypes.size() == 0) return source.isTypeScript() ? JSUnknownType.TS_INSTANCE : JSUnknownType.JS_INSTANCE;
    if (resultTypes.size() == 1) return resultTypes.iterator().next();

    return new JSIntersectionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(resultTypes.stream(), JSIntersectionType.class));
  }

  /**
   * When every member is a function type, the members become call signatures of one record type
   * instead of a union.
   */
  public static @NotNull JSType createContextualUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    JSType result = getContextualForCallSignatures(types, source);
    if (result != null) return result;

    // With asIntersection false, the any absorption and literal collapsing are skipped and
    // normalizeIfPossible returns null, so only flattening and deduplication apply. An empty
    // result gives any, not unknown.
    Collection<? extends JSType> results = optimizeIntersectionTypes(types, source, true, false);
    if (results.size() == 0) return JSAnyType.get(source);
    if (results.size() == 1) return results.iterator().next();

    return new JSContextualUnionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(results.stream(), JSContextualUnionTypeImpl.class));
  }

  public static @NotNull JSType createTupleType(@NotNull JSTypeSource source,
                                                @NotNull Collection<? extends JSType> _types,
                                                boolean strict,
                                                int firstOptional,
                                                boolean isReadonly) {
    // A tuple whose only element is a spread, like [...T], is just T[] (or a readonly array);
    // strict and firstOptional have no effect in that case.
    if (_types.size() == 1) {
      final JSType singleType = _types.iterator().next();
      if (singleType instanceof JSSpreadType) {
        JSType componentType = ((JSSpreadType)singleType).getComponentType();
        if (!isReadonly) {
          return new JSArrayTypeImpl(componentType, source);
        }
        else {
          return new JSReadonlyArrayTypeImpl(componentType, source);
        }
      }
    }
    return new JSTupleTypeImpl(source, _types, strict, firstOptional, isReadonly);
  }

  public static @NotNull JSType createUnionType(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    // No members means never. A single member is returned before collapsing, so a lone never or
    // boolean literal is kept as it is.
    if (_types.size() == 0) return new TypeScriptNeverJSTypeImpl(source);
    if (_types.size() == 1) return _types.iterator().next();

    // Passing isJavaScript lets any absorb the union only in non-JavaScript sources.
    List<JSType> flattenedTypes =
      JSCompositeTypeBaseImpl.flattenTypes(collapseTypesForUnion(_types, source.isJavaScript()), JSUnionType.class);

    // Collapsing can remove every member, e.g. never | never gives an empty list, which again
    // yields never.
    if (flattenedTypes.size() == 0) return new TypeScriptNeverJSTypeImpl(source);
    if (flattenedTypes.size() == 1) return flattenedTypes.iterator().next();

    return new JSCompositeTypeImpl(source, flattenedTypes);
  }

  public static @NotNull Stream<? extends JSType> collapseTypesForUnion(@NotNull Collection<? extends JSType> _types,
                                                                        boolean isJavaScript) {
    boolean hasBoolean = false;
    boolean hasTrueValue = false;
    boolean hasFalseValue = false;

    for (JSType type : _types) {
      // In TypeScript a real any, but not unknown, makes the whole union that any and stops the
      // scan.
      if (type instanceof JSAnyType && !isJavaScript && !(type instanceof JSUnknownType)) {
        return Stream.of(type);
      }
      else if (type instanceof JSBooleanLiteralTypeImpl) {
        // Widening literals are ignored here, so they never pair up into boolean.
        if (!((JSBooleanLiteralTypeImpl)type).allowWidening()) {
          final boolean literal = ((JSBooleanLiteralTypeImpl)type).getLiteral();

          hasTrueValue |= literal == Boolean.TRUE;
          hasFalseValue |= literal == Boolean.FALSE;
        }
      }
      else if (type instanceof JSBooleanType) {
        hasBoolean = true;
      }
    }

    // A plain boolean already covers every boolean literal, so all of them are dropped, widening
    // or not, together with never.
    if (hasBoolean) {
      return _types.stream().filter(t -> !(t instanceof JSBooleanLiteralTypeImpl) && !(t instanceof TypeScriptNeverJSTypeImpl));
    }
    else if (hasTrueValue && hasFalseValue) {
      final JSType booleanType = new JSBooleanType(true, ContainerUtil.getFirstItem(_types).getSource(), JSTypeContext.INSTANCE);

      return StreamEx.of(booleanType).append(_types)
        .filter(t -> !(t instanceof JSBooleanLiteralTypeImpl) && !(t instanceof TypeScriptNeverJSTypeImpl));
    }
    else {
      return _types.stream().filter(t -> !(t instanceof TypeScriptNeverJSTypeImpl));
    }
  }

  public static JSType createUnionType(@NotNull JSTypeSource source, JSType... _types) {
    return createUnionType(source, Arrays.asList(_types));
  }

  @NotNull
  static Collection<? extends JSType> optimizeIntersectionTypes(@NotNull Collection<? extends JSType> types,
                                                                @NotNull JSTypeSource source,
                                                                boolean allowResolve,
                                                                boolean asIntersection) {
    // allowResolve selects between the simple optimized kind and the no-resolve kind.
    Collection<? extends JSType> plainTypes = JSCompositeTypeImpl.flattenAndDeduplicate(
      types,
      Collections.emptySet(),
      allowResolve ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                   : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE,
      !asIntersection
    );

    // Zero or one member leaves nothing to simplify.
    if (plainTypes.size() == 0 || plainTypes.size() == 1) return plainTypes;

    // In an intersection, any absorbs every other member, whatever the order.
    if (asIntersection && hasAnyType(plainTypes)) {
      JSType item = ContainerUtil.getFirstItem(plainTypes);
      assert item != null;
      return Collections.singletonList(JSAnyType.get(source));
    }

    if (asIntersection) {
      // Only intersections narrow primitives by their literals; for unions the list is left as it
      // is.
      plainTypes = collapseWithLiterals(plainTypes);
    }
    JSType simplifiedType = normalizeIfPossible(plainTypes, source, allowResolve, asIntersection);

    // A normalized single type replaces the list; otherwise the flattened members are returned.
    return simplifiedType != null ? Collections.singletonList(simplifiedType) : plainTypes;
  }

  @Nullable
  static JSType normalizeIfPossible(@NotNull Collection<? extends JSType> plainTypes,
                                    @NotNull JSTypeSource source,
                                    boolean allowResolve,
                                    boolean intersection) {
    // Distribution recurses through createIntersectionType and can be costly, so cancellation is
    // checked on entry and per union part.
    ProgressManager.checkCanceled();

    // An intersection with a union "(T1 | T2) & T3" is distributed over the union: "(T1 & T3) | (T2 & T3)".
    // Unions are left as they are.
    if (!intersection) {
      return null;
    }

    // Impossible combinations are checked before any distribution, so they short-circuit to never,
    // null or undefined.
    final JSType impossibleType = getTypeForImpossibleTypeCombination(plainTypes, source);
    if (impossibleType != null) {
      return impossibleType;
    }

    // i tracks the position of the current member so the copy can replace exactly that slot.
    int i = -1;
    for (JSType type : plainTypes) {
      i++;

      if (!(type instanceof JSUnionType)) continue;

      List<JSType> parts = ((JSUnionType)type).getTypes();
      List<JSType> newParts = new ArrayList<>(parts.size());
      // A fresh copy per union member keeps every other member in its place.
      List<JSType> typesCopy = new ArrayList<>(plainTypes);

      for (JSType part : parts) {
        ProgressManager.checkCanceled();

        // Each union part takes the union's slot. For (A | B) & C this yields A & C and B & C,
        // which are joined into (A & C) | (B & C).
        typesCopy.set(i, part);
        newParts.add(createIntersectionType(typesCopy, source, allowResolve));
      }
      // Only the first union is distributed here; any later union in the copy is handled by the
      // recursive createIntersectionType calls.
      return createUnionType(source, newParts);
    }

    return null;
  }

  /**
   * Removes plain primitives whose kind is pinned by a non-widening literal of the same primitive
   * class. For example, "a" & string becomes "a", while string & number is returned unchanged.
   */
  private static @NotNull Collection<? extends JSType> collapseWithLiterals(@NotNull Collection<? extends JSType> types) {
    final MultiMap<Class<? extends JSType>, JSType> primitives = MultiMap.createSet();
    final Set<Class<? extends JSType>> primitiveLiterals = new HashSet<>();

    for (JSType type : types) {
      if (PRIMITIVES.contains(type.getClass())) {
        primitives.putValue(type.getClass(), type);
      }

      if (type instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)type).allowWidening()) {
        primitiveLiterals.add(((JSPrimitiveLiteralType)type).asPrimitiveType().getClass());
      }
    }

    // Without both a literal and a plain primitive, the input collection itself is returned.
    if (primitiveLiterals.isEmpty() || primitives.isEmpty()) return types;

    boolean hasModifications = false;
    List<JSType> newTypes = new ArrayList<>(types);
    for (Class<? extends JSType> literal : primitiveLiterals) {
      if (primitives.containsKey(literal)) {
        // removeAll drops every equal occurrence of that primitive class's entries.
        newTypes.removeAll(primitives.get(literal));
        hasModifications = true;
      }
    }
    // The original collection is returned when nothing matched, so callers can keep it without
    // copying.
    return hasModifications ? newTypes : types;
  }

  /**
   * Returns never, null or undefined when the members cannot share a value; returns null when no
   * such case is found.
   */
  private static @Nullable JSType getTypeForImpossibleTypeCombination(@NotNull Collection<? extends JSType> plainTypes,
                                                                      @NotNull JSTypeSource source) {
    final Set<Class<? extends JSType>> primitives = new HashSet<>();
    boolean hasNull = false;
    boolean hasUndefined = false;
    boolean hasPrimitive = false;
    // Strict null checks decide whether an intersection made only of null or undefined plus record
    // types is never or stays null or undefined.
    boolean isStrictNullChecks = TypeScriptConfigUtil.strictNullChecks(source.getSourceElement());
    boolean hasNonObjectTypes = false;

    final Set<Object> literalValues = new HashSet<>();
    for (JSType type : plainTypes) {
      // The first non-widening literal value is recorded. A later, different value means two
      // distinct literals, e.g. "a" & "b", which gives never; a repeated equal value is accepted.
      if (type instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)type).allowWidening()) {
        final Object literal = ((JSPrimitiveLiteralType)type).getLiteral();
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
        // Anything other than null, undefined or a record type marks the intersection as having
        // non-object members.
        hasNonObjectTypes |= !(type instanceof JSRecordType);
      }

      if (type instanceof JSPrimitiveType) hasPrimitive = true;
      // The flags accumulate, so null or undefined combined with any JSPrimitiveType yields never
      // regardless of the order of the members.
      if ((hasNull || hasUndefined) && hasPrimitive) {
        return new TypeScriptNeverJSTypeImpl(source);
      }

      // Primitive types whose isPrimitive() is false are not counted for the class clash check.
      if (type instanceof JSPrimitiveType && !((JSPrimitiveType)type).isPrimitive()) {
        continue;
      }

      // Literals count as their primitive kind, so "a" & 1 clashes as string against number.
      if (type instanceof JSLiteralType) {
        type = ((JSLiteralType)type).asPrimitiveType();
      }

      @SuppressWarnings("unchecked")
      Class<? extends JSType> typeClass = (Class<? extends JSType>)type.getClass();
      if (IMPOSSIBLE_COMBINATIONS.contains(typeClass)) {
        primitives.add(typeClass);
      }

      // Two distinct classes from IMPOSSIBLE_COMBINATIONS means no value can satisfy the
      // intersection.
      if (primitives.size() > 1) {
        return new TypeScriptNeverJSTypeImpl(source);
      }
    }

    // Null that only meets records, e.g. null & {x: string}, is never under strict null checks and
    // null otherwise; undefined follows the same rule below.
    if (hasNull && !hasNonObjectTypes) {
      return isStrictNullChecks ? new TypeScriptNeverJSTypeImpl(source) : new JSNullType(source);
    }
    if (hasUndefined && !hasNonObjectTypes) {
      return isStrictNullChecks ? new TypeScriptNeverJSTypeImpl(source) : new JSUndefinedType(source);
    }
    return null;
  }

  private static boolean hasAnyType(@NotNull Collection<? extends JSType> types) {
    for (JSType type : types) {
      if (type instanceof JSAnyType) {
        return true;
      }
    }
    return false;
  }

  private static @Nullable JSType getContextualForCallSignatures(@NotNull Collection<? extends JSType> types,
                                                                 @NotNull JSTypeSource source) {
    if (types.size() > 1 && types.stream().allMatch(el -> el instanceof JSFunctionTypeImpl)) {
      // A function that has a new type becomes a construct signature; the others become plain call
      // signatures.
      List<JSRecordTypeImpl.CallSignatureImpl> collect = StreamEx.of(types).select(JSFunctionTypeImpl.class)
        .map(el -> new JSRecordTypeImpl.CallSignatureImpl(el.getNewType() != null, el)).toList();
      return new JSRecordTypeImpl(source, collect);
    }
    return null;
  }

  public static @NotNull JSType createKeyOfType(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    // keyof unknown is never, and keyof never is the union of the default key types.
    if (referencedType instanceof JSUnknownType) return new TypeScriptNeverJSTypeImpl(source);
    if (referencedType instanceof TypeScriptNeverJSTypeImpl) {
      return createUnionType(source, TypeScriptTypeRelations.getDefaultKeyOfTypes(source));
    }

    // Records with no members, or records that are not object types, are substituted directly
    // without resolving instead of wrapping them in a keyof operator.
    if (referencedType instanceof JSRecordType
        && (((JSRecordType)referencedType).getTypeMembers().isEmpty() || !JSRecordTypeImpl.isObjectType((JSRecordType)referencedType))) {

      JSType type = TypeScriptTypeOperatorJSTypeImpl.substituteRecordTypeNoResolve((JSRecordType)referencedType, source);

      return type;
    }

    return new TypeScriptTypeOperatorJSTypeImpl(referencedType, source);
  }

  public static JSType createConditionalType(@NotNull JSTypeSource source,
                                             @NotNull JSType checkedType,
                                             @NotNull JSType testType,
                                             @NotNull JSType typeIfTrue,
                                             @NotNull JSType typeIfFalse) {
    // An any test type, or a checked type equivalent to the test type, always picks the true
    // branch.
    if (testType instanceof JSAnyType || checkedType.isEquivalentTo(testType, new ProcessingContext(), false)) {
      return typeIfTrue;
    }
    // A checked any, but not unknown, may go either way, so both branches are united.
    if (checkedType instanceof JSAnyType && !(checkedType instanceof JSUnknownType)) {
      return createUnionType(source, typeIfTrue, typeIfFalse);
    }

    // A primitive never extends the object type, so the false branch is chosen.
    if (checkedType instanceof JSPrimitiveType && testType instanceof TypeScriptObjectJSTypeImpl) {
      return typeIfFalse;
    }

    // The shortcuts below apply only when the true branch has no foreign generic parameter.
    if (!JSTypeUtils.hasForeignGenericParameter(typeIfTrue)) {
      if (checkedType instanceof JSArrayType && testType instanceof TypeScriptObjectJSTypeImpl) {
        return typeIfTrue;
      }
      if (typeIfTrue.isEquivalentTo(typeIfFalse, new ProcessingContext(), false)) {
        return typeIfTrue;
      }
    }

    // When no literal rule matches, the conditional is kept unevaluated.
    final JSType literalMatch = processAsLiterals(checkedType, testType, typeIfTrue, typeIfFalse);
    if (literalMatch != null) return literalMatch;

    return new TypeScriptConditionalTypeJSTypeImpl(source, checkedType, testType, typeIfTrue, typeIfFalse);
  }

  public static @NotNull JSType createIndexedAccessType(@NotNull JSType owner,
                                                        @NotNull JSType parameterType,
                                                        @NotNull JSTypeSource source) {
    if (owner instanceof JSAnyType) return owner;
    if (parameterType instanceof JSAnyType) return parameterType;

    // A non-widening string literal key on a record returns that property's type with its
    // optionality; a missing property or a null type falls through.
    if (owner instanceof JSRecordType && parameterType instanceof JSStringLiteralTypeImpl &&
        !((JSStringLiteralTypeImpl)parameterType).allowWidening()) {
      final @Nullable JSRecordType.PropertySignature propertySignature =
        ((JSRecordType)owner).findPropertySignature(((JSStringLiteralTypeImpl)parameterType).getLiteral());
      if (propertySignature != null) {
        JSType jsType = propertySignature.getJSTypeWithOptionality();
        if (jsType != null) {
          return jsType;
        }
      }
    }

    // Indexing a mapped type by its own parameter type gives its result type, but only when that
    // result has no foreign generic parameter.
    if (owner instanceof TypeScriptMappedJSTypeImpl) {
      final JSType innerType = ((TypeScriptMappedJSTypeImpl)owner).getParameterType();
      final JSType resultType = ((TypeScriptMappedJSTypeImpl)owner).getResultType();
      if (!JSTypeUtils.hasForeignGenericParameter(resultType)) {
        if (parameterType.isEquivalentTo(innerType, new ProcessingContext(), false)) {
          return resultType;
        }
      }
    }

    return new TypeScriptIndexedAccessJSTypeImpl(owner, parameterType, source);
  }

  public static JSType createMappedType(@NotNull JSTypeSource source,
                                        boolean isReadonly,
                                        boolean isOptional,
                                        boolean isMinusReadonly,
                                        boolean isMinusOptional,
                                        @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                        @NotNull JSType parameterType,
                                        @NotNull JSType resultType) {
    // Mapping over any keys gives a record with a string index signature of the result type; the
    // readonly and optional modifiers are not applied in these shortcuts.
    if (parameterType instanceof JSAnyType) {
      return createSingleIndexerRecord(source, resultType);
    }
    // Mapping over never keys, or over keyof unknown or keyof never, gives an empty record.
    if (parameterType instanceof TypeScriptNeverJSTypeImpl) {
      return new JSSimpleRecordTypeImpl(source, Collections.emptyList());
    }

    if (parameterType instanceof TypeScriptTypeOperatorJSTypeImpl) {
      final JSType referencedType = ((TypeScriptTypeOperatorJSTypeImpl)parameterType).getReferencedType();
      if (referencedType instanceof JSUnknownType || referencedType instanceof TypeScriptNeverJSTypeImpl) {
        return new JSSimpleRecordTypeImpl(source, Collections.emptyList());
      }
      if (referencedType instanceof JSAnyType) {
        return createSingleIndexerRecord(source, resultType);
      }
    }

    return new TypeScriptMappedJSTypeImpl(source, isReadonly, isOptional, isMinusReadonly, isMinusOptional, parameterId, parameterType,
                                          resultType);
  }

  public static JSType createAwaitedType(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    // Primitives and any are already awaited and are returned unchanged.
    if (referencedType instanceof JSPrimitiveType || referencedType instanceof JSAnyType) return referencedType;

    // A promise type with exactly one argument is unwrapped one level, e.g. Promise<T> becomes T;
    // other arities keep the awaited wrapper.
    if (referencedType instanceof JSGenericTypeImpl && JSTypeUtils.isPromiseNamedType(((JSGenericTypeImpl)referencedType).getType())) {
      List<JSType> arguments = ((JSGenericTypeImpl)referencedType).getArguments();
      if (arguments.size() == 1) {
        return arguments.get(0);
      }
    }

    return new TypeScriptAwaitedJSTypeImpl(referencedType, source);
  }

  /**
   * Builds a record whose only member is a string-keyed index signature holding resultType, with
   * no PSI element attached.
   */
  private static @NotNull JSSimpleRecordTypeImpl createSingleIndexerRecord(@NotNull JSTypeSource source, @NotNull JSType resultType) {
    return new JSSimpleRecordTypeImpl(source, Collections.singletonList(
      new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), resultType, (PsiElement)null,
                                              false)));
  }

  private static @Nullable JSType processAsLiterals(@NotNull JSType checkedType, @NotNull JSType testType,
                                                    @NotNull JSType typeIfTrue, @NotNull JSType typeIfFalse) {
    // keyof any tested against never, and any primitive tested against never, take the false
    // branch.
    if (checkedType instanceof JSKeyofType && ((JSKeyofType)checkedType).getReferencedType() instanceof JSAnyType &&
        testType instanceof TypeScriptNeverJSTypeImpl) {
      return typeIfFalse;
    }
    if (checkedType instanceof JSPrimitiveType && testType instanceof TypeScriptNeverJSTypeImpl) {
      return typeIfFalse;
    }

    // Two non-widening literals are compared first by primitive kind and then by value. For
    // example, "a" extends "a" is true, "a" extends "b" is false, and 1 extends "1" is false on
    // kind alone.
    if (checkedType instanceof JSPrimitiveLiteralType && testType instanceof JSPrimitiveLiteralType &&
        !((JSLiteralType)checkedType).allowWidening() && !((JSLiteralType)testType).allowWidening()) {

      if (!((JSLiteralType)checkedType).asPrimitiveType().isEquivalentTo(
        ((JSLiteralType)testType).asPrimitiveType(), new ProcessingContext(), false)) {
        return typeIfFalse;
      }

      return Objects.equals(((JSPrimitiveLiteralType)checkedType).getLiteral(), ((JSPrimitiveLiteralType)testType).getLiteral())
             ? typeIfTrue : typeIfFalse;
    }

    // null tells createConditionalType to build an unevaluated conditional type.
    return null;
  }
}
