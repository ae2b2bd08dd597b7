/*
 * Represents union types and holds the static helpers that simplify union and intersection types.
 * optimizeTypeIfComposite is the entry point: it distributes distributed types, then flattens
 * nested members, drops duplicates, optionally filters null/undefined or falsy members, and
 * records each optimization kind it applied in the type's resolved-optimized set so a later call
 * with the same kind returns at once. Intersections also go through factory normalization. Union
 * instances answer assignability by testing their nested members, and build a record-type view
 * that keeps only the properties and call signatures common to every member; getUnionSignatures
 * merges those signatures and postpones generic ones to the end.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.CallSignature;
import com.intellij.lang.javascript.psi.JSRecordType.IndexSignature;
import com.intellij.lang.javascript.psi.JSRecordType.IndexSignatureKind;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSourceKind;
import com.intellij.lang.javascript.psi.JSRecordType.PropertySignature;
import com.intellij.lang.javascript.psi.JSRecordType.TypeMember;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSDecoratedType.TypeDecoration;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.CallSignatureImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.PropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Union type whose members are held by the base class and joined with "|"; whether any direct
 * member is the any type is computed once at construction.
 */
public final class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionType {
  public static final int TYPES_NUMBER_LIMIT = 5;

  /**
   * True when at least one direct member is a JSAnyType; isDirectlyAssignableTypeImpl then accepts
   * every element type without looking at the members.
   */
  private final boolean myAnyType;

  /**
   * Uses the OPTIMIZED_SIMPLE kind; a null argument falls through the two-argument overload and
   * comes back as null.
   */
  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType) {
    return optimizeTypeIfComposite(currentType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE);
  }

  public static @NotNull JSType optimizeTypeForSubstitute(@NotNull("null for optimizeTypeForSubstitute") JSType currentType,
                                                          @Nullable PsiElement context) {
    PsiElement sourceElement = currentType.getSourceElement();
    // Null and undefined members are removed only when a context is given, strict null checks are
    // off for it, and the source element is neither a JSDoc comment nor an implicit element; for
    // example `string | null` declared in a non-strict file becomes plain `string`.
    boolean keepNullTypes = context == null
                            || TypeScriptConfigUtil.strictNullChecks(context)
                            || sourceElement instanceof JSDocComment
                            || sourceElement instanceof JSImplicitElement;
    JSType type = optimizeTypeIfComposite(currentType,
                                          keepNullTypes
                                          ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                          : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    assert type != null : "null for optimizeTypeForSubstitute";
    return type;
  }


  @Contract("!null,_->!null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType, @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    assert targetKind != null : "Null kind for optimizeTypeIfComposite()";
    // Distributed types are expanded before anything else, except under OPTIMIZED_NO_RESOLVE,
    // which must not trigger resolution; the result may itself be a union and is then optimized
    // below.
    if (currentType instanceof JSDistributedType && targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE) {
      currentType = ((JSDistributedType)currentType).distributeType();
    }
    if (currentType instanceof JSUnionOrIntersectionType) {
      return optimizeTypeIfUnionOrIntersection((JSUnionOrIntersectionType)currentType, targetKind);
    }
    // Types that are neither unions nor intersections are returned unchanged.
    return currentType;
  }

  private static @NotNull JSType optimizeTypeIfUnionOrIntersection(@NotNull("null for  optimizeTypeIfUnionOrIntersection") JSUnionOrIntersectionType currentType,
                                                                   @NotNull("null for optimizeTypeIfUnionOrIntersection") JSUnionOrIntersectionType.OptimizedKind targetKind) {
    // saving already flattened & deduplicated type in currentType's state and reusing it when it comes to further substitutions
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    // Under OPTIMIZED_NO_RESOLVE the cached kinds are ignored, so the work is redone and, further
    // down, nothing is recorded.
    Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized =
      allowResolve ? currentType.getResolvedOptimized() : Collections.emptySet();
    // A type that already records the target kind was optimized earlier and is its own result.
    if (isResolvedOptimizedAcceptable(currentOptimized, targetKind)) {
      return currentType;
    }

    boolean isUnion = currentType.isUnionType();
    // Weak means non-strict source or a non-TypeScript dialect; it decides whether an empty result
    // becomes any or never.
    boolean isWeakType = !currentType.isSourceStrict() || !currentType.isTypeScript();
    List<JSType> originalTypes = currentType.getTypes();
    // A non-empty cache means the members were already flattened by an earlier pass, so
    // flattenAndDeduplicate skips expansion and only filters and deduplicates.
    List<? extends JSType> results = flattenAndDeduplicate(originalTypes,
                                                           ObjectUtils.notNull(currentOptimized, Collections.emptySet()),
                                                           targetKind, isUnion);
    // A single survivor replaces the composite, e.g. `string | string` collapses to `string`.
    if (results.size() == 1) {
      JSType type = results.iterator().next();
      assert type != null : "null for optimizeTypeIfUnionOrIntersection";
      return type;
    }

    JSTypeSource source = currentType.getSource();
    if (results.isEmpty()) {
      // Nothing left, e.g. `null | undefined` under OPTIMIZED_REMOVED_NULL_UNDEFINED: a JavaScript
      // or non-strict type becomes any, a strict TypeScript type becomes never.
      return isWeakType ? JSAnyType.get(currentType.getSourceElement(), false) : new TypeScriptNeverJSTypeImpl(source);
    }
    if (isUnion) {
      // When the member list is element-for-element the same objects, the original instance is
      // reused, keeping its identity and its cached optimization kinds.
      JSType result = equalsIdentity(results, originalTypes)
                      ? currentType
                      : results.size() == 1
                        ? results.iterator().next()
                        : new JSCompositeTypeImpl(source, results);
      // Records the kind on the result so the next request for it stops at the
      // isResolvedOptimizedAcceptable check.
      if (allowResolve && result instanceof JSUnionOrIntersectionType) {
        saveResolveOptimized((JSUnionOrIntersectionType)result, targetKind);
      }
      assert result != null : "null for optimizeTypeIfUnionOrIntersection";
      return result;
    }

    // Intersections need factory normalization on top of flattening, so they take a separate path.
    return normalizeAndOptimizeIntersection(currentType, results, targetKind, source);
  }

  /**
   * Compares by reference element by element, not by equals, so a list of equal but newly created
   * members counts as changed.
   */
  private static boolean equalsIdentity(List<? extends JSType> results, List<JSType> originalTypes) {
    return ContainerUtil.equalsIdentity(results, originalTypes);
  }

  private static @NotNull JSType normalizeAndOptimizeIntersection(@NotNull("null for normalizeAndOptimizeIntersection")
                                                                  JSUnionOrIntersectionType currentType,
                                                                  @NotNull("null for normalizeAndOptimizeIntersection") List<? extends JSType> results,
                                                                  @NotNull("null for normalizeAndOptimizeIntersection")
                                                                  JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                  @NotNull("null for normalizeAndOptimizeIntersection") JSTypeSource source) {
    // Members are substituted before normalization only for kinds other than OPTIMIZED_NO_RESOLVE
    // and OPTIMIZED_SUBSTITUTE.
    boolean allowExpand = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE &&
                          targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SUBSTITUTE;
    // Contextual unions take the intersection path too but are rebuilt as contextual unions, and
    // the factory's last flag is false for them.
    boolean isContextual = (currentType instanceof JSContextualUnionType);
    Collection<? extends JSType> expanded = allowExpand ? ContainerUtil.map(results, JSType::substitute) : results;
    JSType normalized = JSCompositeTypeFactory.normalizeIfPossible(expanded, source, targetKind, !isContextual);
    // A successful normalization is optimized again with the same kind, since the normalized type
    // may itself be a union or intersection.
    if (normalized != null) {
      JSType type = optimizeTypeIfComposite(normalized, targetKind);
      assert type != null : "null for normalizeAndOptimizeIntersection";
      return type;
    }
    // Otherwise the deduplicated members are used as they were before substitution.
    return setTargetAndReturnIntersection(currentType, results, targetKind, source, isContextual);
  }

  private static @NotNull JSType setTargetAndReturnIntersection(@NotNull("null for setTargetAndReturnIntersection") JSUnionOrIntersectionType currentType,
                                                                @NotNull("null for setTargetAndReturnIntersection") List<? extends JSType> results,
                                                                @NotNull("null for setTargetAndReturnIntersection")
                                                                JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                @NotNull("null for setTargetAndReturnIntersection") JSTypeSource source,
                                                                boolean isContextual) {
    // Reuses currentType when the members did not change, otherwise builds a new intersection or
    // contextual union.
    JSType result = equalsIdentity(results, currentType.getTypes())
                    ? currentType
                    : createIntersectionLikeType(results, source, isContextual);
    // As with unions, the kind is recorded on the result unless resolution is disallowed.
    if (targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE &&
        result instanceof JSUnionOrIntersectionType) {
      saveResolveOptimized((JSUnionOrIntersectionType)result, targetKind);
    }
    assert result != null : "null for setTargetAndReturnIntersection";
    return result;
  }

  private static @NotNull JSType createIntersectionLikeType(@NotNull("null for createIntersectionLikeType") Collection<? extends JSType> results,
                                                            @NotNull("null for createIntersectionLikeType") JSTypeSource source,
                                                            boolean isContextual) {
    // Contextual types keep their contextual-union form; all others become a plain intersection.
    JSType type = isContextual
                  ? JSCompositeTypeFactory.createContextualUnionType(results, source)
                  : JSCompositeTypeFactory.createIntersectionType(results, source);
    assert type != null : "null for createIntersectionLikeType";
    return type;
  }

  /**
   * Runs the member pipeline: expand and flatten (skipped when the type was already optimized),
   * filter by kind, remove equal members, then for two or more survivors either deduplicate by
   * resolved type id or, without resolution, only merge unknown types.
   */
  static @NotNull List<? extends JSType> flattenAndDeduplicate(@NotNull
                                                               ("null for flattenAndDeduplicate")
                                                               Collection<? extends JSType> originalNestedTypes,
                                                               @NotNull
                                                               ("null for flattenAndDeduplicate")
                                                               Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                               @NotNull
                                                               ("null for flattenAndDeduplicate")
                                                               JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                               boolean isUnion) {
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    // This flag is passed to expandAndFlatten as its allowResolve parameter, so
    // OPTIMIZED_SUBSTITUTE flattens without expanding.
    boolean allowExpand = allowResolve && targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SUBSTITUTE;
    StreamEx<? extends JSType> typesStream = !currentOptimized.isEmpty()
                                             ? StreamEx.of(originalNestedTypes)
                                             : expandAndFlatten(originalNestedTypes, isUnion, allowExpand);
    // Kind-specific filters: REMOVED_NULL_UNDEFINED drops null and undefined members,
    // REMOVED_FALSY drops members JSTypeCastUtil.isFalsy reports.
    if (targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED) {
      typesStream = typesStream.filter(t -> !JSTypeUtils.isNullOrUndefinedType(t));
    }
    else if (targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY) {
      typesStream = typesStream.filter(t -> !JSTypeCastUtil.isFalsy(t));
    }
    // distinct uses equals and hashCode and keeps the first occurrence, so member order is
    // preserved.
    List<? extends JSType> types = typesStream
      .distinct()
      .toList();
    // Zero or one member cannot contain duplicates, so the id-based pass is skipped.
    if (types.size() <= 1) {
      assert types != null : "null for flattenAndDeduplicate";
      return types;
    }
    return allowResolve ? deduplicate(types, isUnion) : mergeUnknownType(types, isUnion);
  }

  private static @NotNull StreamEx<JSType> expandAndFlatten(@NotNull("null for expandAndFlatten")
                                                            Collection<? extends JSType> originalNestedTypes,
                                                            boolean isUnion,
                                                            boolean allowResolve) {
    // Each member is mapped through getTypeOfType with the expansion flag, and equal results are
    // merged before flattening.
    StreamEx<JSType> expanded = StreamEx.of(originalNestedTypes)
      .map(el -> getTypeOfType(el, allowResolve, null))
      .distinct();
    // flattenTypesStream gets the composite class matching this kind, union or intersection, and
    // the kind-specific emptiness filter then removes members.
    StreamEx<JSType> flat = flattenTypesStream(expanded,
                                               isUnion ? JSUnionType.class : JSIntersectionType.class)
      .filter(isNotEmptyType(isUnion));
    assert flat != null : "null for expandAndFlatten";
    return flat;
  }

  private static @NotNull Predicate<JSType> isNotEmptyType(boolean isUnion) {
    // Unions drop members that isEmptyType reports; intersections drop null entries and unknown
    // types, so an unknown member vanishes from an intersection but is kept in a union for
    // deduplicate to handle.
    Predicate<JSType> predicate = el -> isUnion
                                        ? !isEmptyType(el)
                                        : el != null && !(el instanceof JSUnknownType);
    assert predicate != null : "null for isNotEmptyType";
    return predicate;
  }

  /**
   * Keys members by the resolved type id of their undecorated form; the map stores each id's
   * position in the result so a later duplicate is merged in place and the first-seen order is
   * kept.
   */
  private static @NotNull List<JSType> deduplicate(@NotNull("null for deduplicate") Collection<? extends JSType> types, boolean isUnion) {
    List<JSType> result = new ArrayList<>(types.size());
    Object2IntMap<JSResolvedTypeId> indexes = new Object2IntOpenHashMap<>();
    JSUnknownType unknownType = null;
    for (JSType newType : types) {
      // In a union an unknown member swallows everything and is returned alone; in an intersection
      // it is remembered and skipped, and is returned only if nothing else survives.
      if (newType instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(newType);
        }
        else {
          unknownType = (JSUnknownType)newType;
          continue;
        }
      }
      // A never member makes the whole intersection never.
      if (newType instanceof TypeScriptNeverJSTypeImpl && !isUnion) {
        return Collections.singletonList(newType);
      }

      // Decorated types are compared through their original type, so a decorated `string` and a
      // plain `string` share one slot.
      JSType forChecking = toTypeForCheckingDuplication(newType);
      JSResolvedTypeId id = forChecking.getResolvedTypeId();
      if (!indexes.containsKey(id)) {
        indexes.put(id, result.size());
        result.add(newType);
      }
      else {
        int oldIndex = indexes.getInt(id);
        JSType oldType = result.get(oldIndex);
        // The slot keeps whichever form getReplacementType picks; the list only changes when that
        // differs from the stored type.
        JSType replacement = getReplacementType(oldType, newType);
        if (replacement != oldType) {
          result.set(oldIndex, replacement);
        }
      }
    }
    // An intersection made only of unknown types collapses to the last unknown seen.
    if (result.isEmpty() && unknownType != null) {
      return Collections.singletonList(unknownType);
    }
    return result;
  }

  /**
   * Merges two members with the same undecorated id: if the old one is plain it stays; if the old
   * one is decorated and the new one plain, the plain one wins; if both are decorated, equal ids
   * keep the old one, otherwise only decorations present on both are kept, e.g. {X, Y} and {Y}
   * give the original type decorated with {Y}.
   */
  private static @NotNull JSType getReplacementType(@NotNull("null for getReplacementType") JSType oldType,
                                                    @NotNull("null for getReplacementType") JSType newType) {
    if (oldType instanceof JSDecoratedTypeImpl) {
      if (newType instanceof JSDecoratedTypeImpl) {
        if (newType.getResolvedTypeId().equals(oldType.getResolvedTypeId())) {
          return oldType;
        }
        Collection<TypeDecoration> resultDecorators =
          ContainerUtil.intersection(((JSDecoratedTypeImpl)oldType).getDecorations(),
                                     ((JSDecoratedTypeImpl)newType).getDecorations());
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the
        // no-common-decoration case returns the bare original type first.
        if (resultDecorators.isEmpty()) {
          JSType originalType = ((JSDecoratedTypeImpl)oldType).getOriginalType();
          assert originalType != null : "null for getReplacementType";
          return originalType;
        }
        else {
          return new JSDecoratedTypeImpl(((JSDecoratedTypeImpl)oldType).getSource(),
                                         ((JSDecoratedTypeImpl)oldType).getOriginalType(),
                                         EnumSet.copyOf(resultDecorators));
        }
      }
      return newType;
    }
    return oldType;
  }

  /**
   * Strips decorations so deduplicate compares the underlying type; other types are returned as
   * they are.
   */
  private static JSType toTypeForCheckingDuplication(@NotNull
                                                     ("null for toTypeForCheckingDuplication")
                                                     JSType type) {
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getOriginalType();
    }
    return type;
  }

  /**
   * Used when resolution is disallowed, so no id-based deduplication happens: an unknown member
   * absorbs a union, an intersection of only unknowns becomes the last one, and any other list is
   * returned unchanged, unknown members included.
   */
  private static @NotNull List<? extends JSType> mergeUnknownType(@NotNull("null for mergeUnknownType") List<? extends JSType> types,
                                                                  boolean isUnion) {
    // Set once a member that is not unknown is seen.
    boolean result = false;
    JSUnknownType hasUnknown = null;
    for (JSType fromCompare : types) {
      if (fromCompare instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(fromCompare);
        }
        hasUnknown = (JSUnknownType)fromCompare;
      }
      else {
        result = true;
      }
    }
    if (!result && hasUnknown != null) {
      return Collections.singletonList(hasUnknown);
    }
    return types;
  }

  /**
   * A null set, returned for types that keep no optimization cache, never counts as already
   * optimized.
   */
  private static boolean isResolvedOptimizedAcceptable(@Nullable Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                       @NotNull("null for isResolvedOptimizedAcceptable")
                                                       JSUnionOrIntersectionType.OptimizedKind targetKind) {
    return currentOptimized != null && currentOptimized.contains(targetKind);
  }

  /**
   * Joins two types as a union: identical references, an any on either side, or an empty side
   * return early; without resolution, two named types with the same text count as one; otherwise
   * both are flattened into one member list and passed to the collection overload.
   */
  public static @NotNull JSType getCommonType(@NotNull("null for getCommonType") JSType type1,
                                              @NotNull("null for getCommonType") JSType type2,
                                              @Nullable JSTypeSource source,
                                              boolean allowResolve) {
    if (type1 == type2) return type1;

    if (type1 instanceof JSAnyType) return type1;
    if (type2 instanceof JSAnyType) return type2;

    if (isEmptyType(type1)) return type2;
    if (isEmptyType(type2)) return type1;
    if (!allowResolve && type1 instanceof JSNamedType && type2 instanceof JSNamedType &&
        type1.getTypeText().equals(type2.getTypeText())) return type1;

    List<JSType> allCommonTypes =
      flattenTypes(StreamEx.of(type1, type2), JSUnionType.class);

    if (source == null) {
      // With no explicit source, type2's source is used only when type2 is a union and type1 is
      // not; otherwise type1's.
      source = !(type1 instanceof JSUnionType) && type2 instanceof JSUnionType
               ? type2.getSource()
               : type1.getSource();
    }
    return getCommonType(allCommonTypes, source, allowResolve);
  }

  public static @NotNull JSType getCommonType(@NotNull("null for getCommonType") Collection<? extends JSType> allCommonTypes,
                                              @NotNull("null for getCommonType") JSTypeSource source,
                                              boolean allowResolve) {
    // Kind chosen by dialect: OPTIMIZED_NO_RESOLVE when resolution is off, OPTIMIZED_SIMPLE for
    // TypeScript, which keeps null and undefined, and OPTIMIZED_REMOVED_NULL_UNDEFINED otherwise,
    // so in JavaScript the common type of `string` and `null` is `string`.
    JSUnionOrIntersectionType.OptimizedKind target = !allowResolve
                                                     ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE
                                                     : source.isTypeScript()
                                                       ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                       : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED;
    // An empty cache set makes flattenAndDeduplicate run the full expansion.
    Collection<? extends JSType> types = flattenAndDeduplicate(allCommonTypes, Collections.emptySet(), target, true);
    if (types.isEmpty()) {
      // Every member filtered out, e.g. only null and undefined in a non-TypeScript source, yields
      // never.
      return new TypeScriptNeverJSTypeImpl(source);
    }
    if (types.size() == 1) {
      JSType type = types.iterator().next();
      assert type != null : "null for getCommonType";
      return type;
    }
    return new JSCompositeTypeImpl(source, types);
  }

  /**
   * Records kind and every kind it lists as included, so later requests for any of them are
   * answered from the cache; types whose getResolvedOptimized returns null keep no cache and are
   * left alone.
   */
  private static void saveResolveOptimized(@NotNull("null for saveResolveOptimized") JSUnionOrIntersectionType type,
                                           @NotNull("null for saveResolveOptimized") JSUnionOrIntersectionType.OptimizedKind kind) {
    Set<JSUnionOrIntersectionType.OptimizedKind> flags = type.getResolvedOptimized();
    if (flags == null) {
      return;
    }
    flags.add(kind);
    flags.addAll(kind.getIncluded());
  }

  /**
   * Varargs convenience that wraps the array in a list for the collection constructor.
   */
  public JSCompositeTypeImpl(@NotNull JSTypeSource source, JSType @NotNull ... types) {
    this(source, java.util.Arrays.asList(types));
  }

  /**
   * Takes the members as given without flattening or deduplication; callers wanting a simplified
   * union go through optimizeTypeIfComposite or getCommonType.
   */
  @ApiStatus.Internal
  public JSCompositeTypeImpl(@NotNull("null for JSCompositeTypeImpl") JSTypeSource source,
                             @NotNull("null for JSCompositeTypeImpl") Collection<? extends JSType> _types) {
    super(source, _types);
    myAnyType = ContainerUtil.exists(getTypes(), el -> el instanceof JSAnyType);
  }

  /**
   * Builds the union by reading members from a character stream via the base class, then computes
   * the any flag the same way as the other constructor.
   */
  JSCompositeTypeImpl(@NotNull("null for JSCompositeTypeImpl") JSTypeSource source,
                      @NotNull("null for JSCompositeTypeImpl") CharacterIterator inputStream) {
    super(source, inputStream);
    myAnyType = ContainerUtil.exists(getTypes(), el -> el instanceof JSAnyType);
  }

  @Override
  protected @NotNull String getTypeSeparatorChar() {
    return "|";
  }

  /**
   * Checks, in order: any-typed union, boolean union against boolean, exact member match, union or
   * union-constrained element, template literal, and finally whether some member accepts the
   * element; e.g. `"a" | "b" | number` accepts `"b"` through the exact-match shortcut.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull("null for isDirectlyAssignableTypeImpl") JSType elementType,
                                                 @NotNull("null for isDirectlyAssignableTypeImpl") ProcessingContext processingContext) {
    if (isAnyType()) {
      return true;
    }
    // A union that TypeScriptTypeRelations classifies as a boolean union accepts a plain boolean
    // element.
    if (TypeScriptTypeRelations.isBooleanUnionType(this) && (elementType instanceof JSBooleanType)) {
      return true;
    }
    boolean processingInProgress = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    // Enums with literal members are turned into unions only outside generic inference.
    if (!processingInProgress) {
      elementType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);
    }
    if (anyNestedTypeEqualsTo(elementType, processingContext)) {
      // shortcut for exact/literal match: A | B | C <= B
      return true;
    }
    JSUnionType unionType = getPossibleUnionType(elementType);
    if (unionType != null) {
      // the element type is (or is constrained to) a union: check its members against this union
      boolean checkAll = (isTypeScript() && isSourceStrict() && elementType.isSourceStrict()) || processingInProgress;
      return JSTypeCastUtil.checkAssignableComposite(this, unionType, processingContext, checkAll);
    }
    else if ((elementType instanceof JSTemplateLiteralType)) {
      // A template literal type is checked through its constraint type; a union constraint goes to
      // the composite check with checkAll set.
      JSType substituted = TypeScriptTypeRelations.getTemplateLiteralConstraintType((JSTemplateLiteralType)elementType);
      if (substituted instanceof JSUnionType) { // optimization case
        return JSTypeCastUtil.checkAssignableComposite(this, (JSUnionType)substituted, processingContext, true);
      }
      return anyNestedTypeIsAssignableTo(substituted, processingContext);
    }
    // find any nested
    return anyNestedTypeIsAssignableTo(elementType, processingContext);
  }

  /**
   * Returns the type itself when it is a union, the constraint of a generic parameter constrained
   * to a union such as `T extends "a" | "b"`, and null otherwise.
   */
  private static @Nullable JSUnionType getPossibleUnionType(@NotNull("null for getPossibleUnionType") JSType type) {
    if (type instanceof JSUnionType) return (JSUnionType)type;
    if (type instanceof JSGenericParameterType) {
      JSType constraintType = ((JSGenericParameterType)type).getConstraintType();
      if (constraintType instanceof JSUnionType) return (JSUnionType)constraintType;
    }
    return null;
  }

  /**
   * Skips empty, null and undefined members. Outside generic inference it stops at the first
   * member that accepts the element; during inference it keeps scanning, but after the first hit
   * only tries members that still contain unmapped applying generics.
   */
  private boolean anyNestedTypeIsAssignableTo(@NotNull("null for anyNestedTypeIsAssignableTo") JSType elementType,
                                              @Nullable ProcessingContext processingContext) {
    boolean hasAssignable = false;

    //If generics are in progress we need to check all types to find the fitest one to resolve (if any).
    boolean isProcessingGenerics = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    for (JSType t : getTypes()) {
      if (!isEmptyType(t) && !JSTypeUtils.isNullOrUndefinedType(t)
          && (!isProcessingGenerics || !hasAssignable || !getNotMappedGenerics(t, processingContext).isEmpty()) &&
          t.isDirectlyAssignableType(elementType, processingContext)) {
        hasAssignable = true;
        if (!isProcessingGenerics) break; // Stop processing on the first assignable type
      }
    }

    //Mark unresolved generics as never to prevent further deducing.
    if (isProcessingGenerics && hasAssignable) {
      // Once some member matched, the unmapped generics of every member are added to the
      // possibly-never mappings so inference does not deduce them further.
      JSGenericMappings mappings = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
      for (JSType t : getTypes())
        mappings.getMappingsPossiblyNever().addAll(getNotMappedGenerics(t, processingContext));
    }
    return hasAssignable;
  }

  /**
   * Collects the ids of applying generic parameters found anywhere in the type and subtracts those
   * already present in the context's mapping; e.g. a member `T[]` with T applying and not yet
   * mapped yields {T}.
   */
  private static Set<JSTypeSubstitutor.JSTypeGenericId> getNotMappedGenerics(@NotNull("null for getNotMappedGenerics") JSType originalType,
                                                                             @NotNull("null for getNotMappedGenerics") ProcessingContext context) {
    Set<JSTypeSubstitutor.JSTypeGenericId> allIDs = new HashSet<>();
    originalType.accept(new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSGenericParameter(@NotNull JSType tt) {
        // Add to inferred type only generics marked as applying.
        if (tt instanceof JSGenericParameterImpl && ((JSGenericParameterImpl)tt).isApplying()) {
          allIDs.add(((JSGenericParameterImpl)tt).getGenericId());
        }
        // Calling super keeps the recursive visitor descending into the parameter's nested types.
        super.visitJSGenericParameter(tt);
      }
    });
    JSGenericMappings mappings = context.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    Set<JSTypeSubstitutor.JSTypeGenericId> allInferredKeys = mappings.getMapping().keySet();
    allIDs.removeAll(allInferredKeys);
    return allIDs;
  }

  private boolean anyNestedTypeEqualsTo(@NotNull("null for anyNestedTypeEqualsTo") JSType elementType,
                                        @Nullable ProcessingContext processingContext) {
    // Both the element and each member go through getRegularTypeOfLiteralType before the
    // equivalence test.
    JSType regularLiteralType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(elementType);
    return ContainerUtil.exists(getTypes(), el -> {
      return el != null && TypeScriptTypeRelations.getRegularTypeOfLiteralType(el)
        .isEquivalentTo(regularLiteralType, processingContext);
    });
  }

  @Override
  protected @NotNull JSType createType(@NotNull("null for createType") List<JSType> transformedTypes,
                                       @NotNull("null for createType") JSTypeSource newSource,
                                       boolean isSimpleTransformer) {
    // Simple transformers get a plain union built directly; other results go through
    // JSCompositeTypeFactory.createUnionType.
    if (isSimpleTransformer) return new JSCompositeTypeImpl(newSource, transformedTypes);
    JSType type = JSCompositeTypeFactory.createUnionType(newSource, transformedTypes);
    assert type != null : "null for createType";
    return type;
  }

  @Override
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // The base class's simple result, when present, avoids the expansion below.
    JSType result = getSimpleCompositeTypeResult();
    if (result != null) {
      return result;
    }
    return TypeScriptTypeRelations.expandUnionOrIntersectionType(this, context);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // Optimizes first, which may drop null and undefined in non-strict code; if that leaves a
    // single non-union type, its own record type is returned.
    JSType rawTypeToProcess = optimizeTypeForSubstitute(this, getSourceElement());
    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) {
      JSRecordType type = rawTypeToProcess.asRecordType();
      assert type != null : "null for asRecordTypeNoCache";
      return type;
    }
    JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;
    // can be very expensive for large union types; <List|Array|Buffer>, for example
    for (JSType type1 : typeToProcess.getTypes()) {
      // unknown, undefined, never, null or a record type without members
      if (hasEmptyRecordType(type1)) return new JSRecordTypeImpl(getSource(), Collections.emptyList());
    }
    // Copied into a fresh list that is then shared by the property and call-signature merging
    // below.
    Collection<JSRecordType> resolvedTypes = new ArrayList<>(typeToProcess.getNestedTypesAsRecordType());
    if (resolvedTypes.isEmpty()) return new JSRecordTypeImpl(getSource(), ContainerUtil.emptyList());
    // Properties are taken from the member with the fewest members, which bounds the work of
    // checking each name against all other members.
    JSRecordType first = findWithMinimalMemberCount(resolvedTypes);
    List<TypeMember> resultMembers = new ArrayList<>();
    for (TypeMember member : first.getTypeMembers()) {
      // Property merging can be long for large unions, so cancellation is checked per member.
      ProgressManager.checkCanceled();
      if (member instanceof PropertySignature) {
        addCommonPropertyMember(resolvedTypes, resultMembers, (PropertySignature)member);
      }
    }
    // Call signatures start from the first member in the list, not the one chosen for properties.
    JSRecordType first1 = ContainerUtil.getFirstItem(resolvedTypes);
    addCommonCallSignatureMembers(resolvedTypes, resultMembers, first1.getCallSignatures());
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  private static boolean hasEmptyRecordType(@NotNull("null for hasEmptyRecordType") JSType type) {
    // Unknown, undefined, never, null, or a record type without members.
    return type instanceof JSUnknownType || type instanceof JSUndefinedType ||
           type instanceof TypeScriptNeverJSTypeImpl || type instanceof JSNullType ||
           type instanceof JSRecordType && !((JSRecordType)type).hasMembers();
  }

  /**
   * Picks the member without indexers that has the fewest members, returning at once on a
   * zero-member one and keeping the earlier on ties; e.g. counts 3, 1, 5 choose the second. If
   * every member has indexers, the first member is used.
   */
  private static @NotNull
  JSRecordType findWithMinimalMemberCount(@NotNull("null for findWithMinimalMemberCount") Collection<JSRecordType> resolvedTypes) {
    JSRecordType candidate = null;

    for (JSRecordType type : resolvedTypes) {
      List<TypeMember> members = type.getTypeMembers();
      if (type.hasIndexers()) continue;
      int size = members.size();
      if (size == 0) return type; // shortcut

      if (candidate == null || candidate.getTypeMembers().size() > size) {
        candidate = type;
      }
    }
    JSRecordType type = ObjectUtils.coalesce(candidate, ContainerUtil.getFirstItem(resolvedTypes));
    assert type != null : "null for findWithMinimalMemberCount";
    return type;
  }

  /**
   * Splits the starting signatures into construct (hasNew) and plain call groups, each becoming
   * row 0 of its own table; every member then appends a row of its signatures of that kind, so the
   * starting member appears twice. getUnionSignatures merges the tables into result members.
   */
  private void addCommonCallSignatureMembers(@NotNull("null for addCommonCallSignatureMembers") Collection<JSRecordType> typesToMerge,
                                             @NotNull("null for addCommonCallSignatureMembers") List<TypeMember> resultMembers,
                                             @NotNull("null for addCommonCallSignatureMembers") List<CallSignature> callSignatures) {
    if (callSignatures.isEmpty()) return;
    PsiElement element = getSource().getSourceElement();
    // The dialect needed by getUnionSignatures is looked up from this element, so a missing or
    // invalid element ends the merge.
    if (element == null || !element.isValid()) return;
    ProgressManager.checkCanceled();

    List<CallSignature> toProcessNewSignatures = new SmartList<>();
    List<CallSignature> toProcessCallSignatures = new SmartList<>();
    for (CallSignature signature : callSignatures) {
      (signature.hasNew() ? toProcessNewSignatures : toProcessCallSignatures).add(signature);
    }
    boolean collectNew = !toProcessNewSignatures.isEmpty();
    boolean collectCall = !toProcessCallSignatures.isEmpty();

    List<List<CallSignature>> newTable = collectNew ? createTable(toProcessNewSignatures) : ContainerUtil.emptyList();
    List<List<CallSignature>> callTable = collectCall ? createTable(toProcessCallSignatures) : ContainerUtil.emptyList();

    for (JSRecordType type : typesToMerge) {
      List<CallSignature> signatures = type.getCallSignatures();
      // A member with no signature of a kind turns collecting of that kind off for good; e.g. `(()
      // => void) | { new(): X }` keeps no call signatures.
      if (collectCall) collectCall = addToTable(callTable, signatures, false);
      if (collectNew) collectNew = addToTable(newTable, signatures, true);
    }
    int before = resultMembers.size();
    if (collectCall) resultMembers.addAll(getUnionSignatures(callTable, element));
    if (collectNew) resultMembers.addAll(getUnionSignatures(newTable, element));
    // When collection was still on but merging produced nothing, the function type's members from
    // TypeScriptUtil are added instead.
    if ((collectCall || collectNew) && before == resultMembers.size()) {
      JSRecordType functionTypeMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
      if (functionTypeMembers != null) {
        resultMembers.addAll(functionTypeMembers.getTypeMembers());
      }
    }
  }

  /**
   * Appends the member's signatures of the requested kind as a new row; returns false when that
   * row is empty.
   */
  private static boolean addToTable(@NotNull("null for addToTable") List<List<CallSignature>> callTable,
                                    @NotNull("null for addToTable") List<CallSignature> signatures, boolean hasNew) {
    List<CallSignature> collected = getSignaturesWithKind(signatures, hasNew);
    callTable.add(collected);
    return !collected.isEmpty();
  }

  private static @NotNull List<CallSignature> getSignaturesWithKind(@NotNull("null for getSignaturesWithKind")
                                                                    List<CallSignature> signatures, boolean hasNew) {
    List<CallSignature> list = ContainerUtil.filter(signatures, el -> el.hasNew() == hasNew);
    assert list != null : "null for getSignaturesWithKind";
    return list;
  }

  /**
   * Mutable table whose first row is the given signatures.
   */
  private static List<List<CallSignature>> createTable(@NotNull("null for createTable") List<CallSignature> value) {
    List<List<CallSignature>> result = new ArrayList<>();
    result.add(value);
    return result;
  }

  /**
   * Walks every row i and signature: a signature matching one already in the result is skipped;
   * otherwise its matches from row i on are looked up. Several matches are folded into one
   * signature via getCommonFunctionType, a single match is added as is, and generic signatures are
   * postponed and appended after all others.
   */
  public static @NotNull List<CallSignature> getUnionSignatures(@NotNull("null for getUnionSignatures")
                                                                List<? extends List<CallSignature>> signatureTable,
                                                                @NotNull("null for getUnionSignatures") PsiElement context) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    // Without a dialect no common type can be computed, so no signatures are returned.
    if (holder == null) return ContainerUtil.emptyList();
    List<CallSignature> result = new ArrayList<>();
    List<CallSignature> postponed = new ArrayList<>();

    for (int i = 0; i < signatureTable.size(); i++) {
      List<CallSignature> signatures = signatureTable.get(i);
      for (CallSignature signature : signatures) {
        if (!result.isEmpty()) {
          // Avoids adding a second signature that matches one already collected.
          if (TypeScriptSignatureChooser.findMatchedSignature(result, signature, false, true) != null) {
            continue;
          }
        }
        List<CallSignature> matchingSignatures = TypeScriptSignatureChooser.findMatchingSignatures(signatureTable, signature, i);

        if (matchingSignatures.size() > 1) {
          CallSignature callSignature = matchingSignatures.get(0);
          JSFunctionType type = callSignature.getFunctionType();

          boolean postponedAdd = false;

          // The first match is the signature itself, so the fold starts by comparing it with
          // itself, and a generic first signature is postponed immediately.
          for (CallSignature matchingSignature : matchingSignatures) {
            JSFunctionType candidate = matchingSignature.getFunctionType();

            if (type != candidate) {
              JSFunctionType commonFunctionType = getCommonFunctionType(type, candidate, holder);

              // A failed merge with a non-generic candidate keeps the type built so far and
              // continues; with a generic candidate the whole group is dropped without postponing
              // anything.
              if (commonFunctionType != null) type = commonFunctionType;
              else if (candidate.hasGenericArguments()) {
                postponedAdd = true;
                break;
              }
            }

            // A generic candidate is postponed and stops this fold, so the merged signature is not
            // added.
            if (candidate.hasGenericArguments()) {
              postponed.add(matchingSignature);
              postponedAdd = true;
              break;
            }
          }

          if (!postponedAdd) {
            // The merged signature keeps the construct flag of the first match.
            result.add(new CallSignatureImpl(callSignature.hasNew(), type));
          }
        }
        else if (matchingSignatures.size() == 1) {
          CallSignature callSignature = matchingSignatures.get(0);
          JSFunctionType type = callSignature.getFunctionType();

          // A lone generic signature is postponed rather than added in place.
          if (type.hasGenericArguments()) postponed.add(callSignature);
          else result.add(callSignature);
        }
      }
    }

    // Postponed generic signatures go after all non-generic ones.
    result.addAll(postponed);
    assert result != null : "null for getUnionSignatures";
    return result;
  }

  /**
   * Equivalent types return lType unchanged. Otherwise the parameter count comes from
   * getIntersectionParameters, each position gets the common type of both sides, its optional,
   * rest and explicit flags are set only when both sides have them, and the return type is the
   * common type of both return types.
   */
  private static @Nullable JSFunctionType getCommonFunctionType(@NotNull("null for getCommonFunctionType") JSFunctionType lType,
                                                                @NotNull("null for getCommonFunctionType") JSFunctionType rType,
                                                                @NotNull("null for getCommonFunctionType") DialectOptionHolder holder) {
    if (rType.isEquivalentTo(lType, null)) return lType;

    int count = getIntersectionParameters(lType, rType);
    // Disjoint argument-count ranges cannot be merged.
    if (count == -1) return null;

    List<JSParameterTypeDecorator> lParameters = lType.getParameters();
    List<JSParameterTypeDecorator> rParameters = rType.getParameters();
    List<JSParameterTypeDecorator> resultParameters = new ArrayList<>();
    int lLength = lParameters.size();
    int rLength = rParameters.size();

    for (int i = 0; i < count; i++) {
      JSParameterTypeDecorator lDecorator = lLength > i ? lParameters.get(i) : null;
      JSParameterTypeDecorator rDecorator = rLength > i ? rParameters.get(i) : null;

      // Uses l's own parameter type unless l has no parameter here or l's is a rest parameter
      // facing a regular one on r, in which case the component type of l's trailing rest is used;
      // e.g. l = (...args: string[]) against r = (a: number, b: boolean) yields string at both
      // positions.
      JSType lParameterType =
        (lDecorator != null && (!lDecorator.isRest() ||
                                (rDecorator == null || rDecorator.isRest()))) ? lDecorator.getSimpleType() : getRestComponentType(
          lParameters);
      JSType rParameterType =
        (rDecorator != null && (!rDecorator.isRest() ||
                                (lDecorator == null || lDecorator.isRest()) )) ? rDecorator.getSimpleType() : getRestComponentType(
          rParameters);

      // A side with no parameter at this position borrows the other side's decorator so the flag
      // checks below have something to read.
      if (lDecorator == null) lDecorator = rDecorator;
      if (rDecorator == null) rDecorator = lDecorator;

      // Only reached when neither side has a parameter at this position; the state is logged and
      // the merge gives up.
      if (rDecorator == null) {
        Logger.getInstance(JSCompositeTypeImpl.class).error("Incorrect state in signature merging \n" +
                                                            "ltype: " +
                                                            lType.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "\n" +
                                                            "rtype: " +
                                                            rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
        return null;
      }

      JSType parameterType = getCommonTypeWithDialect(holder, lParameterType, rParameterType);
      boolean isOptional = lDecorator.isOptional() && rDecorator.isOptional();
      boolean explicit = rDecorator.isExplicitlyDeclared() && lDecorator.isExplicitlyDeclared();
      boolean isRest = lDecorator.isRest() && rDecorator.isRest();
      resultParameters.add(new JSParameterTypeDecoratorImpl(parameterType, isOptional, isRest, explicit));
    }

    JSType lReturnType = lType.getReturnType();
    JSType rReturnType = rType.getReturnType();
    JSType resultReturn = getCommonTypeWithDialect(holder, lReturnType, rReturnType);
    return new JSFunctionTypeImpl(lType.getSource(), resultParameters, resultReturn);
  }

  /**
   * Intersects the argument-count ranges reported by TypeScriptSignatureChooser: -1 when they do
   * not overlap, the shared value when they meet in one point, and otherwise the common maximum;
   * e.g. ranges 1..2 and 2..3 give 2.
   */
  private static int getIntersectionParameters(JSFunctionType commonCurrent, JSFunctionType type) {
    List<JSParameterTypeDecorator> commonCurrentParameters = commonCurrent.getParameters();
    List<JSParameterTypeDecorator> typeParameters = type.getParameters();

    int max1 = TypeScriptSignatureChooser.getMaxArgumentCount(commonCurrentParameters);
    int max2 = TypeScriptSignatureChooser.getMaxArgumentCount(typeParameters);
    int commonMaxLength = Math.min(max1, max2);

    int min1 = TypeScriptSignatureChooser.getMinArgumentCount(commonCurrentParameters);
    int min2 = TypeScriptSignatureChooser.getMinArgumentCount(typeParameters);
    int commonMinLength = Math.max(min1, min2);

    if (commonMinLength > commonMaxLength) return -1;
    if (commonMaxLength == commonMinLength) return commonMaxLength;

    // A common maximum of Integer.MAX_VALUE is replaced by the shorter declared parameter list, so
    // the loop in getCommonFunctionType stays bounded.
    return (commonMaxLength == Integer.MAX_VALUE) ? Math.min(commonCurrentParameters.size(), typeParameters.size()) : commonMaxLength;
  }

  /**
   * Returns the component type of a trailing rest parameter, or null when the list is empty, the
   * last parameter is not rest, or it has no type.
   */
  private static @Nullable JSType getRestComponentType(@NotNull("null for getRestComponentType") List<JSParameterTypeDecorator> parameters) {
    int size = parameters.size();
    if (size == 0) return null;

    JSParameterTypeDecorator last = parameters.get(size - 1);

    return last.isRest() && last.getSimpleType() != null ? JSTypeUtils.getIndexableComponentType(last.getSimpleType()) : null;
  }

  private static @Nullable JSType getCommonTypeWithDialect(@Nullable DialectOptionHolder holder,
                                                           @Nullable JSType lType,
                                                           @Nullable JSType rType) {
    JSType parameterType = null;
    if (lType != null && rType != null) {
      parameterType = JSTypeUtils.getCommonType(lType, rType, holder, true);
    }

    // Falls back to whichever side is non-null when only one is available or getCommonType gives
    // null; both null gives null.
    return parameterType != null ? parameterType : lType == null ? rType : lType;
  }

  /**
   * Adds the property only if every member has it or a string indexer: indexer member types join
   * the candidate types, and a member with neither ends the method without adding anything. The
   * result is optional or readonly if any member's is, and a member typed any makes the whole
   * property any.
   */
  private void addCommonPropertyMember(@NotNull("null for addCommonPropertyMember") Collection<JSRecordType> typesToMerge,
                                       @NotNull("null for addCommonPropertyMember") List<TypeMember> resultMembers,
                                       @NotNull("null for addCommonPropertyMember") PropertySignature currentProperty) {
    ProgressManager.checkCanceled();

    // LinkedHashSet drops repeated types while keeping first-seen order for the union built below.
    Collection<JSType> commonTypes = new LinkedHashSet<>();
    JSType startType = currentProperty.getJSType();
    ContainerUtil.addIfNotNull(commonTypes, startType);
    String memberName = currentProperty.getMemberName();

    MemberSource source = currentProperty.getMemberSource();
    List<PsiElement> allProps = new ArrayList<>(source.getAllSourceElements());

    boolean isOptional = currentProperty.isOptional();
    boolean isReadonly = currentProperty.isConst();

    JSAnyType anyType = (startType instanceof JSAnyType) ? (JSAnyType)startType : null;

    for (JSRecordType resolvedType : typesToMerge) {
      ProgressManager.checkCanceled();

      PropertySignature signature = resolvedType.findPropertySignature(memberName);
      if (signature == null) {
        IndexSignature indexer = resolvedType.findIndexer(IndexSignatureKind.STRING);

        if (indexer != null) {
          commonTypes.add(indexer.getMemberType());
          continue;
        }

        return;
      }
      else if (currentProperty == signature) continue;

      if (signature.isOptional()) isOptional = true;
      if (signature.isConst()) isReadonly = true;
      JSType type = signature.getJSType();

      // Once an any type is seen, later types are not collected because any is the result anyway.
      if (anyType == null) {
        if (type instanceof JSAnyType) anyType = (JSAnyType)type;
        else ContainerUtil.addIfNotNull(commonTypes, type);
      }

      // Source elements of every contributing member are gathered so the merged property points to
      // all of them.
      allProps.addAll(signature.getMemberSource().getAllSourceElements());
    }

    // The candidate types are joined with resolution on, which also flattens and deduplicates
    // them.
    JSType commonType = anyType != null ? anyType : getCommonType(commonTypes, getSource(), true);
    String name = currentProperty.getMemberName();
    // The merged member's source is marked as coming from a union.
    MemberSource memberSource = JSRecordMemberSourceFactory.createSource(allProps, MemberSourceKind.Union);
    resultMembers.add(new PropertySignatureImpl(name, commonType, isOptional, isReadonly, memberSource));
  }

  @Override
  public boolean isAnyType() {
    // Cached at construction, so it reflects only the direct members given to the constructor.
    return myAnyType;
  }

  @Override
  protected boolean skipTypeFromPresentable(JSType t) {
    // Never members are reported as skippable when the union's presentable text is built.
    return t instanceof TypeScriptNeverJSTypeImpl;
  }
}
