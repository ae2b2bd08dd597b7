/*
 * Builds JavaScript and TypeScript composite types (intersections, contextual unions, tuples and
 * unions) from member types, simplifying them before wrapping. Intersections and contextual unions
 * both pass through optimizeIntersectionTypes, which flattens and deduplicates members. For
 * intersections only, it also collapses to any when an any member is present and distributes over
 * a union member through normalizeIfPossible, which calls back into createIntersectionType and
 * createUnionType recursively. Unions first merge a true and a false literal into boolean. When
 * one member survives, each creator returns it unwrapped.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompositeTypeFactory {

  @NotNull
  public static JSType createIntersectionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    return createIntersectionType(types, source, false);
  }

  @NotNull
  public static JSType createIntersectionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source, boolean allowResolve) {
    // Passing true for asIntersection enables the any-collapse and the distribution over unions.
    Collection<? extends JSType> resultTypes = optimizeIntersectionTypes(types, source, allowResolve, true);
    if (resultTypes.size() == 0) {
      // An empty result becomes the unknown type for the source's dialect, whereas an empty
      // contextual union gives any and an empty union gives never.
      return source.isTypeScript() ? JSUnknownType.TS_INSTANCE : JSUnknownType.JS_INSTANCE;
    }
    if (resultTypes.size() == 1) {
      return resultTypes.iterator().next();
    }
    return new JSIntersectionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(resultTypes.stream(), JSIntersectionType.class));
  }

  @NotNull
  public static JSType createContextualUnionType(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // A group made only of function types is checked before optimizing, so it becomes a record of
    // call signatures rather than a contextual union.
    JSType result = getContextualForCallSignatures(types, source);
    if (result != null) return result;

    // Resolution is always allowed here, and asIntersection is false, so there is neither
    // any-collapse nor distribution.
    Collection<? extends JSType> results = optimizeIntersectionTypes(types, source, true, false);
    if (results.size() == 0) {
      return JSAnyType.get(source);
    }
    else if (results.size() == 1) {
      return results.iterator().next();
    }
    return new JSContextualUnionTypeImpl(source, JSCompositeTypeBaseImpl.flattenTypes(results.stream(), JSContextualUnionTypeImpl.class));
  }


  @NotNull
  public static JSType createTupleType(@NotNull JSTypeSource source,
                                              @NotNull Collection<? extends JSType> _types,
                                              boolean strict,
                                              int firstOptional,
                                              boolean isReadonly) {
    // a tuple made of a single spread element is an array of the spread's component type
    if (_types.size() == 1) {
      JSType singleType = _types.iterator().next();
      if (singleType instanceof JSSpreadType) {
        JSType componentType = ((JSSpreadType)singleType).getComponentType();
        // The readonly flag chooses between a readonly and a mutable array of the spread's
        // component type.
        if (!isReadonly) return new JSArrayTypeImpl(componentType, source);
        else return new JSReadonlyArrayTypeImpl(componentType, source);
      }
    }
    return new JSTupleTypeImpl(source, _types, strict,  firstOptional, isReadonly);
  }

  public static JSType createUnionType(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    if (_types.size() == 0) return new TypeScriptNeverJSTypeImpl(source);
    if (_types.size() == 1) return _types.iterator().next();

    // Boolean literals are merged before nested unions are flattened. Flattening can leave zero or
    // one member, so the size checks are repeated below.
    List<JSType> flattenedTypes = JSCompositeTypeBaseImpl.flattenTypes(flattenBooleanTypesForUnion(_types), JSUnionType.class);
    if (flattenedTypes.size() == 0) return new TypeScriptNeverJSTypeImpl(source);
    if (flattenedTypes.size() == 1) return flattenedTypes.iterator().next();
    return new JSCompositeTypeImpl(source, flattenedTypes);
  }

  @NotNull
  public static Stream<? extends JSType> flattenBooleanTypesForUnion(@NotNull Collection<? extends JSType> _types) {
    // A single pass records whether a plain boolean is present and which non-widening boolean
    // literals appear. Literals that allow widening never count toward the true-and-false pair.
    boolean hasBoolean = false;
    boolean hasTrueValue = false;
    boolean hasFalseValue = false;
    for (JSType t: _types) {
      if (t instanceof JSBooleanLiteralTypeImpl) {
        if (!((JSBooleanLiteralTypeImpl)t).allowWidening()) {
          Boolean literal = ((JSBooleanLiteralTypeImpl)t).getLiteral();
          // A null literal sets neither flag.
          hasTrueValue |= literal == Boolean.TRUE;
          hasFalseValue |= literal == Boolean.FALSE;
        }
      }
      else if (t instanceof JSBooleanType) {
        hasBoolean = true;
      }
    }
    if (hasBoolean) {
      // When boolean is present, every boolean literal is dropped, including widening ones,
      // because boolean already covers them. For example, boolean | true | string becomes boolean
      // | string.
      return _types.stream().filter(t -> !(t instanceof JSBooleanLiteralTypeImpl));
    }
    else if (hasTrueValue && hasFalseValue) {
      // The synthesized boolean takes the first member's source and is prepended, so true | false
      // | number becomes boolean | number.
      JSType type = new JSBooleanType(true, _types.iterator().next().getSource(), JSTypeContext.INSTANCE);
      return StreamEx.of(type).append(_types).filter(t -> !(t instanceof JSBooleanLiteralTypeImpl));
    }
    else {
      return _types.stream();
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

    // allowResolve selects the optimization kind. The final argument is true only for contextual
    // unions.
    Collection<? extends JSType> plainTypes = JSCompositeTypeImpl
      .flattenAndDeduplicate(types, Collections.emptySet(),
                             allowResolve ?
                             JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE :
                             JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE,
                             !asIntersection);
    // Zero or one member is returned unchanged, and the caller decides what that means.
    if (plainTypes.size() == 0) return plainTypes;
    if (plainTypes.size() == 1) return plainTypes;
    
    if (asIntersection && hasAnyType(plainTypes)) {
      JSType item = ContainerUtil.getFirstItem(plainTypes);
      assert item != null;
      return Collections.singletonList(JSAnyType.get(source));
    }

    // If distribution succeeds, its union replaces the whole member list as a single type.
    JSType simplifiedType = normalizeIfPossible(plainTypes, source, allowResolve, asIntersection);
    if (simplifiedType != null) {
      return Collections.singletonList(simplifiedType);
    }

    return plainTypes;
  }

  /**
   * Distributes an intersection over its first union member: (A | B) & C becomes (A & C) | (B & C).
   */
  @Nullable static JSType normalizeIfPossible(
    @NotNull Collection<? extends JSType> plainTypes,
    @NotNull JSTypeSource source,
    boolean allowResolve,
    boolean intersection
  ) {
    // This check is here because normalization recurses through createIntersectionType, which lets
    // a long expansion be cancelled.
    ProgressManager.checkCanceled();
    if (!intersection) {
      return null;
    }
    // i tracks the current member's position so that the union can be swapped out at the same slot
    // in a copy.
    int i = -1;
    for (JSType type : plainTypes) {
      ++i;
      if (!(type instanceof JSUnionType)) continue;
      List<JSType> parts = ((JSUnionType)type).getTypes();
      List<JSType> newParts = new ArrayList<>(parts.size());
      // One copy is reused for all parts because each set overwrites only slot i. For example,
      // [A|B, C] yields intersections of [A, C] and [B, C], which are then joined into a union.
      List<JSType> typesCopy = new ArrayList<>(plainTypes);
      for (JSType part : parts) {
        ProgressManager.checkCanceled();
        typesCopy.set(i, part);
        newParts.add(createIntersectionType(typesCopy, source, allowResolve));
      }
      // Only the first union is expanded here. Any later union members remain in the copy and are
      // distributed by the recursive createIntersectionType calls.
      return createUnionType(source, newParts);
    }
    return null;
  }

  private static boolean hasAnyType(@NotNull Collection<? extends JSType> types) {
	return types.stream().anyMatch(e -> e instanceof JSAnyType);
  }

  @Nullable
  private static JSType getContextualForCallSignatures(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // a contextual union of function types becomes a record type with one call signature per function

    if (types.size() > 1 &&
        types.stream().allMatch(el -> el instanceof JSFunctionTypeImpl)
    ) {
      List<JSRecordTypeImpl.CallSignatureImpl> collect = StreamEx.of(types)
        .select(JSFunctionTypeImpl.class)
        .map((el) -> new JSRecordTypeImpl.CallSignatureImpl(el.getNewType() != null, el))
        .toList();

      return new JSRecordTypeImpl(source, collect);
    }

    return null;
  }
}
