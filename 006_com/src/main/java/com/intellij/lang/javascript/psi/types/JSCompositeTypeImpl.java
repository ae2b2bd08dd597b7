/*
 * Builds, simplifies and queries union types for JavaScript and TypeScript analysis. The static
 * helpers flatten nested unions or intersections into one level and drop members according to the
 * requested OptimizedKind. They then deduplicate, either by resolved type id or by pairwise
 * equivalence, and return a single member, an any or never type, the unchanged input, or a new
 * composite, recording the applied kind on the result. Intersections also pass through factory
 * normalization, which may turn them into something else that is then optimized again. Instances
 * cache whether any member is the any type, answer assignability by testing their members, and
 * build a record type holding only the properties and call signatures shared by all members.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Union type whose members are joined with "|"; constructors store the given members without
 * flattening or deduplicating them, so callers normally go through the static optimize helpers or
 * getCommonType to get a reduced form.
 */
public final class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionType {
  public static final int TYPES_NUMBER_LIMIT = 5;

  /**
   * True when at least one direct member is a JSAnyType; computed once in each constructor,
   * returned by isAnyType, and makes isDirectlyAssignableTypeImpl accept every element type.
   */
  private final boolean myAnyType;

  /**
   * Uses OPTIMIZED_SIMPLE; a null argument fails both instanceof checks in the two-argument
   * overload and comes back as null.
   */
  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType) {
    return optimizeTypeIfComposite(currentType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE);
  }

  /**
   * Keeps null and undefined members when there is no context or strict null checks are on;
   * otherwise strips them, so `string | null` in a non-strict context optimizes to `string`.
   */
  public static @NotNull JSType optimizeTypeForSubstitute(final @NotNull JSType currentType, final @Nullable PsiElement context) {
    return optimizeTypeIfComposite(
      currentType,
      context == null || TypeScriptConfigUtil.strictNullChecks(context)
      ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
      : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED
    );
  }

  /**
   * Distributed types are expanded first, except under OPTIMIZED_NO_RESOLVE; anything that is
   * still not a union or intersection is returned as is.
   */
  @Contract("!null,_->!null")
  public static JSType optimizeTypeIfComposite(final @Nullable JSType currentType,
                                               final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    JSType currentType1 = currentType;

    if (currentType1 instanceof JSDistributedType &&
        targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE) {
      currentType1 = ((JSDistributedType)currentType1).distributeType();
    }

    if (!(currentType1 instanceof JSUnionOrIntersectionType)) {
      return currentType1;
    }

    JSUnionOrIntersectionType unionOrIntersection = (JSUnionOrIntersectionType)currentType1;
    return optimizeTypeIfUnionOrIntersection(unionOrIntersection, targetKind);
  }

  @Contract("!null,_ -> !null")
  private static JSType optimizeTypeIfUnionOrIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                          @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    // OPTIMIZED_NO_RESOLVE ignores any cached kinds, so it always recomputes. The empty set also
    // makes flattenAndDeduplicate do the full flatten and filter pass.
    Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized =
      allowResolve ? currentType.getResolvedOptimized() : Collections.emptySet();

    // The requested kind was already applied to this exact instance, so the type is returned
    // without any work.
    if (isResolvedOptimizedAcceptable(currentOptimized, targetKind)) {
      return currentType;
    }

    boolean isUnion = currentType.isUnionType();
    // A weak type is one from a non-strict source or from outside TypeScript; this only decides
    // what a type with no members left turns into.
    final boolean isWeakType = !currentType.getSource().isStrict() || !currentType.isTypeScript();
    List<JSType> originalTypes = currentType.getTypes();

    Collection<? extends JSType> results = flattenAndDeduplicate(originalTypes, currentOptimized, targetKind, isUnion);

    // A union or intersection that is reduced to one member collapses to that member, e.g. `A | A`
    // becomes `A`.
    if (results.size() == 1) {
      return results.iterator().next();
    }

    JSTypeSource source = currentType.getSource();
    // Every member was filtered out, for example `null | undefined` under
    // OPTIMIZED_REMOVED_NULL_UNDEFINED. A weak type yields any, and strict TypeScript yields
    // never.
    if (results.isEmpty()) {
      return isWeakType
             ? JSAnyType.get(currentType.getSourceElement(), false)
             : new TypeScriptNeverJSTypeImpl(source);
    }

    if (isUnion) {
      // When the reduced list holds the very same objects in the same order, the original instance
      // is returned instead of a copy. This lets flags already recorded on it stay in place.
      JSType result = equalsIdentity(results, originalTypes) ? currentType :
                          results.size() == 1 ? results.iterator().next() :
                      new JSCompositeTypeImpl(source, results);

      // The applied kind is recorded only when resolving is allowed, matching the read in the
      // early-return check above.
      if (allowResolve && result instanceof JSUnionOrIntersectionType) {
        saveResolveOptimized((JSUnionOrIntersectionType) result, targetKind);
      }
      return result;
    }
    return normalizeAndOptimizeIntersection(currentType, results, targetKind, source);
  }

  private static boolean equalsIdentity(Collection<? extends JSType> results, List<JSType> originalTypes) {
    return results instanceof List && ContainerUtil.equalsIdentity((List<? extends JSType>)results, originalTypes);
  }

  /**
   * Expands aliases in each member only when resolving is allowed, then asks the factory to
   * normalize the intersection; contextual union types pass false as the last flag. A normalized
   * result may no longer be an intersection, so it is optimized again with the same kind.
   */
  private static @NotNull JSType normalizeAndOptimizeIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                                  @NotNull Collection<? extends JSType> results,
                                                                  @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                  @NotNull JSTypeSource source) {
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    boolean isContextual = currentType instanceof JSContextualUnionType;
    JSType normalized = JSCompositeTypeFactory.normalizeIfPossible(
      allowResolve ? StreamEx.of(results).map(el -> TypeScriptTypeRelations.expandAliasesRecursive(el)).toList() : results,
      source, allowResolve, !isContextual);

    if (normalized != null) {
      JSType type = optimizeTypeIfComposite(normalized, targetKind);
      return type;
    }
    return setTargetAndReturnIntersection(currentType, results, targetKind, source, isContextual);
  }

  /**
   * Mirrors the union branch: reuses currentType when the members are identical by identity,
   * otherwise builds a new type, and records the kind when resolving is allowed.
   */
  private static @NotNull JSType setTargetAndReturnIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                                @NotNull Collection<? extends JSType> results,
                                                                @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                @NotNull JSTypeSource source,
                                                                boolean isContextual) {
    JSType result = equalsIdentity(results, currentType.getTypes()) ?
                    currentType :
                    createIntersectionLikeType(results, source, isContextual);

    if (targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE && result instanceof JSUnionOrIntersectionType) {
      saveResolveOptimized((JSUnionOrIntersectionType) result, targetKind);
    }
    return result;
  }

  /**
   * Contextual union types keep their own kind; all other inputs become an intersection.
   */
  private static @NotNull JSType createIntersectionLikeType(@NotNull Collection<? extends JSType> results,
                                                            @NotNull JSTypeSource source,
                                                            boolean isContextual) {
    JSType type = isContextual ? JSCompositeTypeFactory.createContextualUnionType(results, source) :
                                         JSCompositeTypeFactory.createIntersectionType(results, source);
    return type;
  }

  /**
   * With a non-empty cached set the members are taken as already flattened and filtered, so only
   * the kind-specific filter and deduplication run. Otherwise each member goes through
   * getTypeOfType and nested types of the same kind are spliced in. Unions then drop empty types.
   * Intersections drop nulls, unknown types and records with no members, so `A & {}` keeps only
   * `A`.
   */
  static @NotNull Collection<? extends JSType> flattenAndDeduplicate(@NotNull Collection<? extends JSType> originalNestedTypes,
                                                                     @NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                                     @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                     boolean isUnion) {
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;

    StreamEx<? extends JSType> typesStream =
      (!currentOptimized.isEmpty()) ? StreamEx.of(originalNestedTypes) :

      flattenTypesStream(StreamEx.of(originalNestedTypes).map(el -> getTypeOfType(el, allowResolve)),
                         isUnion ? JSUnionType.class : JSIntersectionType.class)
        .filter(el -> isUnion ? !isEmptyType(el) : el != null &&
                                                   !(el instanceof JSUnknownType) &&
                                                   (!(el instanceof JSRecordType) || !((JSRecordType)el).getTypeMembers().isEmpty()));

    // OPTIMIZED_REMOVED_NULL_UNDEFINED removes null and undefined members, and
    // OPTIMIZED_REMOVED_FALSY removes falsy ones; other kinds filter nothing more here.
    if (targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED) {
      typesStream = typesStream.filter(el -> !JSTypeUtils.isNullOrUndefinedType(el));
    }
    else if (targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY) {
      typesStream = typesStream.filter(el -> !JSTypeCastUtil.isFalsy(el));
    }

    List<? extends JSType> types = typesStream.toList();
    // Zero or one member cannot hold duplicates, so the list is returned directly.
    if (types.size() <= 1) return types;

    return allowResolve ? deduplicate(types, isUnion) : deduplicateNoResolve(types, isUnion);
  }

  /**
   * Keeps the first occurrence of each resolved type id in its original position, so `[string,
   * number, string]` gives `[string, number]`. A later duplicate can only change the kept entry
   * through getReplacementType. In a union, any unknown member makes the whole result that unknown
   * type. In an intersection, unknown members are skipped and any never member makes the result
   * never.
   */
  private static @NotNull List<JSType> deduplicate(@NotNull Collection<? extends JSType> types, boolean isUnion) {
    List<JSType> result = new ArrayList<>(types.size());
    TObjectIntHashMap<JSResolvedTypeId> indexes = new TObjectIntHashMap<>();
    JSUnknownType unknownType = null;
    for (JSType newType : types) {
      if (newType instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(newType);
        }
        unknownType = (JSUnknownType)newType;
        continue;
      }
      if (newType instanceof TypeScriptNeverJSTypeImpl && !isUnion) {
        return Collections.singletonList(newType);
      }

      // Decorated types are keyed by their undecorated type, so a plain `T` and a decorated `T`
      // count as duplicates.
      JSType forChecking = toTypeForCheckingDuplication(newType);

      JSResolvedTypeId id = forChecking.getResolvedTypeId();
      if (!indexes.containsKey(id)) {
        indexes.put(id, result.size());
        result.add(newType);
      }
      else {
        int oldIndex = indexes.get(id);
        JSType oldType = result.get(oldIndex);
        JSType replacement = getReplacementType(oldType, newType);
        if (replacement != oldType) {
          result.set(oldIndex, replacement);
        }
      }
    }

    // An intersection made only of unknown types keeps the last unknown seen rather than coming
    // back empty.
    if (result.isEmpty() && unknownType != null) {
      return Collections.singletonList(unknownType);
    }
    return result;
  }

  /**
   * Only a decorated kept entry can change. A plain newcomer replaces it, and a newcomer with the
   * same resolved id leaves it as is. Otherwise only the decorations common to both remain:
   * decorations {X, Y} and {Y} give a decorated type with {Y}, and disjoint sets give the
   * undecorated original. A plain kept entry always stays.
   */
  private static @NotNull JSType getReplacementType(@NotNull JSType oldType, @NotNull JSType newType) {
    if (oldType instanceof JSDecoratedTypeImpl) {
      if (!(newType instanceof JSDecoratedTypeImpl)) {
        return (newType);
      }
      if (newType.getResolvedTypeId().equals(oldType.getResolvedTypeId())) {
        return oldType;
      }
      JSDecoratedTypeImpl oldDecorated = (JSDecoratedTypeImpl)oldType;
      JSDecoratedTypeImpl newDecorated = (JSDecoratedTypeImpl)newType;

      Collection<JSDecoratedType.TypeDecoration> resultDecorators = ContainerUtil
        .intersection(oldDecorated.getDecorations(), newDecorated.getDecorations());
      if (resultDecorators.isEmpty()) {
        return oldDecorated.getOriginalType();
      }

      return new JSDecoratedTypeImpl(oldDecorated.getSource(), oldDecorated.getOriginalType(), EnumSet.copyOf(resultDecorators));
    }
    return oldType;
  }

  private static JSType toTypeForCheckingDuplication(@NotNull JSType type) {
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getOriginalType();
    }
    return type;
  }

  /**
   * Used when types may not be resolved. Each member is compared against every kept member with
   * isEquivalentTo, sharing one ProcessingContext, so the cost is quadratic. Unknown members
   * follow the same rules as in deduplicate. There is no never shortcut and no merging of
   * decorations.
   */
  private static @NotNull List<JSType> deduplicateNoResolve(@NotNull Collection<? extends JSType> types, boolean isUnion) {
    ProcessingContext context = new ProcessingContext();
    List<JSType> result = new ArrayList<>(types.size());
    JSUnknownType hasUnknown = null;

    for (final JSType fromCompare : types) {
      if (fromCompare instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(fromCompare);
        }
        hasUnknown = (JSUnknownType)fromCompare;
        continue;
      }
      if (result.stream().noneMatch(resultedType -> fromCompare.isEquivalentTo(resultedType, context, false))) {
        result.add(fromCompare);
      }
    }
    if (result.isEmpty() && hasUnknown != null) {
      return Collections.singletonList(hasUnknown);
    }
    return result;
  }

  private static boolean isResolvedOptimizedAcceptable(@NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                       @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    return currentOptimized.contains(targetKind);
  }

  /**
   * Calculates the common (union) type of two types.
   */
  public static @NotNull JSType getCommonType(@NotNull JSType type1,
                                              @NotNull JSType type2,
                                              final @Nullable JSTypeSource source,
                                              boolean allowResolve) {
    // Identical instances, an any on either side, and an empty type on either side are all settled
    // before any list is built.
    if (type1 == type2) {
      return type1;
    }
    if (type1 instanceof JSAnyType) {
      return type1;
    }
    if (type2 instanceof JSAnyType) {
      return type2;
    }

    if (isEmptyType(type1)) return type2;
    if (isEmptyType(type2)) return type1;
    // Without resolving, two named types with the same type text are treated as one.
    if (!allowResolve && (type1 instanceof JSNamedType && type2 instanceof JSNamedType) && type1.getTypeText().equals(type2.getTypeText())) {
      return type1;
    }

    // Both sides are spliced into one flat list, so `A | B` and `C` give `[A, B, C]`.
    List<JSType> allCommonTypes = flattenTypes(Stream.of(type1, type2), JSUnionType.class);

    JSTypeSource resultSource = source;
    if (resultSource == null) {
      // prefer the source of the second type only when it alone is a union
      if (!(type1 instanceof JSUnionType) && (type2 instanceof JSUnionType)) {
        resultSource = type2.getSource();
      }
      else {
        resultSource = type1.getSource();
      }
    }

    // The list overload does the filtering and deduplication.
    return getCommonType(allCommonTypes, resultSource, allowResolve);
  }

  /**
   * Picks the kind from the flags: OPTIMIZED_NO_RESOLVE when resolving is off, OPTIMIZED_SIMPLE
   * for TypeScript sources, and otherwise removal of null and undefined, so `[string, null]` from
   * a non-TypeScript source gives `string`. An empty result is never regardless of strictness. The
   * new composite is not marked as optimized.
   */
  public static @NotNull JSType getCommonType(@NotNull Collection<? extends JSType> allCommonTypes,
                                              @NotNull JSTypeSource source,
                                              boolean allowResolve) {
    JSUnionOrIntersectionType.OptimizedKind target = !allowResolve
                                                     ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE
                                                     : source.isTypeScript()
                                                       ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                       : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED;

    Collection<? extends JSType> types = flattenAndDeduplicate(allCommonTypes, Collections.emptySet(), target, true);
    if (types.size() == 0) {
      return new TypeScriptNeverJSTypeImpl(source);
    }
    if (types.size() == 1) {
      return types.iterator().next();
    }
    return new JSCompositeTypeImpl(source, types);
  }

  /**
   * Adds kind to the EnumSet stored under KEY_RESOLVE_OPTIMIZED, creating the set on first use; an
   * existing set is mutated in place rather than replaced.
   */
  private static void saveResolveOptimized(@NotNull JSUnionOrIntersectionType type, @NotNull JSUnionOrIntersectionType.OptimizedKind kind) {
    var flag = (EnumSet<JSUnionOrIntersectionType.OptimizedKind>)type.getResolvedFlag(KEY_RESOLVE_OPTIMIZED);

    if (flag == null) {
      flag = EnumSet.of(kind);
      type.setResolvedFlag(KEY_RESOLVE_OPTIMIZED, flag);
    }
    else {
      flag.add(kind);
    }
  }

  @SuppressWarnings("WeakerAccess")
  @ApiStatus.Internal
  public JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    super(source, _types);

    // Reads the members back through getTypes so the flag reflects what the base class stored.
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  @SuppressWarnings("WeakerAccess")
  @ApiStatus.Internal
  public JSCompositeTypeImpl(@NotNull JSTypeSource source, JSType... _types) {
    this(source, Arrays.asList(_types));
  }

  /**
   * Members come from the base class reading the character stream, so the any flag is computed
   * only after super returns.
   */
  JSCompositeTypeImpl(@NotNull JSTypeSource source,
                      @NotNull CharacterIterator inputStream) {
    super(source, inputStream);

    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    return "|";
  }

  /**
   * Checks run from cheapest to most general. The any flag accepts everything, and a boolean union
   * accepts a boolean element. An enum with literal members is turned into a union, and then an
   * equivalent member settles the question. A union element is checked member by member. Any other
   * element needs one member to accept it.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (isAnyType()) {
      return true;
    }

    if (TypeScriptTypeRelations.isBooleanUnionType(this) && elementType instanceof JSBooleanType) {
      return true;
    }

    elementType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);

    // short-cut: some nested type is equivalent to the element type
    if (anyNestedTypeEqualsTo(elementType, processingContext)) {
      return true;
    }

    boolean processingInProgress = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);

    if (elementType instanceof final JSUnionType compositeType) {
      // All members of the element union must be checked for strict TypeScript on both sides, or
      // while generic arguments are being inferred.
      boolean checkAll = isTypeScript() && isSourceStrict() && elementType.isSourceStrict() || processingInProgress;
      return JSTypeCastUtil.checkAssignableComposite(this, compositeType, processingContext, checkAll);
    }

    return anyNestedTypeIsAssignableTo(elementType, processingContext);
  }

  /**
   * Empty, null and undefined members are never asked. Outside generic processing the first
   * accepting member ends the loop. During generic processing the loop continues after a match,
   * skipping only members whose applying generic parameters are all already mapped, and then
   * reports whether any member matched.
   */
  private boolean anyNestedTypeIsAssignableTo(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    boolean hasAssignable = false;
    boolean isProcessingGenerics = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);

    for (JSType t : getTypes()) {
      if (!isEmptyType(t) && !JSTypeUtils.isNullOrUndefinedType(t)) {
        if (isProcessingGenerics && hasAssignable && allGenericsMapped(t, processingContext)) continue;

        if (t.isDirectlyAssignableType(elementType, processingContext)) {
          hasAssignable = true;

          if (!isProcessingGenerics) {
            return true;
          }
        }
      }
    }

    return hasAssignable;
  }

  /**
   * Collects the ids of applying generic parameters anywhere in t and removes those already
   * present in the inference mapping; a type with no such parameters counts as fully mapped. This
   * needs a mapping stored in the context under ourGenericArgumentsMapKey.
   */
  private static boolean allGenericsMapped(@NotNull JSType t, @NotNull ProcessingContext context) {
    Set<JSTypeSubstitutor.JSTypeGenericId> allIDs = new HashSet<>();

    t.transformTypeHierarchy(el -> {
      if (el instanceof JSGenericParameterImpl && ((JSGenericParameterImpl)el).isApplying()) {
        allIDs.add(((JSGenericParameterImpl)el).getGenericId());
      }
      return el;
    });

    JSGenericMappings mappings = (JSGenericMappings)context.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    Set<JSTypeSubstitutor.JSTypeGenericId> allInferredKeys = mappings.getMapping().keySet();
    allIDs.removeAll(allInferredKeys);

    return allIDs.isEmpty();
  }

  /**
   * Both the element and every non-null member go through getRegularTypeOfLiteralType before the
   * equivalence test, so the comparison is done on those regular forms.
   */
  private boolean anyNestedTypeEqualsTo(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    JSType regularLiteralType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(elementType);
    return getTypes().stream().anyMatch(t -> t != null && TypeScriptTypeRelations.getRegularTypeOfLiteralType(t).isEquivalentTo(regularLiteralType, processingContext));
  }

  /**
   * A source-only change keeps the transformed list exactly. Otherwise the list is flattened for
   * this class and optimized without resolving, so the result may collapse to a single member.
   */
  @Override
  protected @NotNull JSType createType(final @NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, final boolean sourceOnly) {
    if (sourceOnly) {
      return new JSCompositeTypeImpl(newSource, transformedTypes);
    }
    JSType type = optimizeTypeIfComposite(new JSCompositeTypeImpl(newSource, flattenTypes(StreamEx.of(transformedTypes), getClass())),
                                          JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
    return type;
  }

  @Override
  public @Nullable JSType substituteImpl(final @NotNull JSTypeSubstitutionContext context) {
    // A simple composite result takes priority; only without one is the union expanded through the
    // substitution context.
    final JSType result = getSimpleCompositeTypeResult();
    if (result != null) return result;

    return TypeScriptTypeRelations.expandUnionOrIntersectionType(this, context);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  /**
   * Optimizes first with null and undefined stripped in non-strict contexts, so `A | null` is
   * handled as `A` and simply delegates. For a real union, only the property signatures and call
   * signatures of the first member are tried. Each is kept only if every other member also
   * supplies it, and other member kinds of the first member are not carried over. For `{a: string,
   * b: number} | {a: number}`, `a` is kept with a merged type and `b` is dropped.
   */
  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    JSType rawTypeToProcess = optimizeTypeForSubstitute(this, getSourceElement());

    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) {
      return rawTypeToProcess.asRecordType();
    }

    JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;

    Collection<JSRecordType> resolvedTypes = typeToProcess.getNestedTypesAsRecordType();
    if (resolvedTypes.isEmpty()) {
      // No member converts to a record, so the result is an empty record type.
      return new JSRecordTypeImpl(getSource(), ContainerUtil.emptyList());
    }

    JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    // The first member is removed so the merge loops only visit the other members; the collection
    // returned by getNestedTypesAsRecordType is mutated here.
    resolvedTypes.remove(item);

    assert item != null;

    List<JSRecordType.TypeMember> resultMembers = new ArrayList<>();
    for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        addCommonPropertyMember(resolvedTypes, resultMembers, (JSRecordType.PropertySignature)member);
      }
    }
    addCommonCallSignatureMembers(resolvedTypes, resultMembers, item.getCallSignatures());
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  /**
   * Splits the first member's signatures into construct signatures (hasNew) and plain call
   * signatures, each with a table whose row 0 is that member. Every other member then adds one row
   * per kind. A kind stops being collected once some member has no signature of that kind, because
   * then not every member supports that call. Nothing is done without a valid source element.
   */
  private void addCommonCallSignatureMembers(@NotNull Collection<JSRecordType> typesToMerge,
                                             @NotNull List<JSRecordType.TypeMember> resultMembers,
                                             @NotNull List<JSRecordType.CallSignature> callSignatures) {
    if (callSignatures.isEmpty()) return;

    final PsiElement element = getSource().getSourceElement();
    if (element == null || !element.isValid()) return;

    // Checked before the table work, since merging signatures across many members can be slow.
    ProgressManager.checkCanceled();

    List<JSRecordType.CallSignature> toProcessNewSignatures = new SmartList<>();
    List<JSRecordType.CallSignature> toProcessCallSignatures = new SmartList<>();
    for (JSRecordType.CallSignature signature : callSignatures) {
      (signature.hasNew() ? toProcessNewSignatures : toProcessCallSignatures).add(signature);
    }

    boolean collectNew =  !toProcessNewSignatures.isEmpty();
    boolean collectCall = !toProcessCallSignatures.isEmpty();

    List<List<JSRecordType.CallSignature>> newTable =  collectNew ? createTable(toProcessNewSignatures)   : ContainerUtil.emptyList();
    List<List<JSRecordType.CallSignature>> callTable = collectCall ? createTable(toProcessCallSignatures) : ContainerUtil.emptyList();

    for (JSRecordType type : typesToMerge) {
      List<JSRecordType.CallSignature> signatures = type.getCallSignatures();

      if (collectCall) {
        // A row is appended even when it is empty, and the false return stops any later rows for
        // this kind.
        collectCall = addToTable(callTable, signatures, false);
      }

      if (collectNew) {
        collectNew = addToTable(newTable, signatures, true);
      }
    }

    int before = resultMembers.size();
    if (collectCall) {
      resultMembers.addAll(getUnionSignatures(callTable, element));
    }

    if (collectNew) {
      resultMembers.addAll(getUnionSignatures(newTable, element));
    }

    // Merging was attempted but produced no signatures, so the plain function type members for the
    // source element are added instead, when available.
    if ((collectCall || collectNew) && before == resultMembers.size()) {
      JSRecordType functionTypeMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
      if (functionTypeMembers != null) {
        resultMembers.addAll(functionTypeMembers.getTypeMembers());
      }
    }
  }

  /**
   * Appends the signatures of the requested kind as a new row and reports whether that row has
   * any.
   */
  private static boolean addToTable(@NotNull List<List<JSRecordType.CallSignature>> callTable,
                                    @NotNull List<JSRecordType.CallSignature> signatures,
                                    boolean hasNew) {
    final List<JSRecordType.CallSignature> collected = getSignaturesWithKind(signatures, hasNew);
    callTable.add(collected);
    return !collected.isEmpty();
  }

  private static @NotNull List<JSRecordType.CallSignature> getSignaturesWithKind(@NotNull List<JSRecordType.CallSignature> signatures,
                                                                                 boolean hasNew) {
    return ContainerUtil.filter(signatures, el -> el.hasNew() == hasNew);
  }

  private static List<List<JSRecordType.CallSignature>> createTable(final @NotNull List<JSRecordType.CallSignature> value) {
    final List<List<JSRecordType.CallSignature>> result = new ArrayList<>();
    result.add(value);
    return result;
  }

  /**
   * Walks the table row by row and skips each signature already matched by one in the result.
   * Otherwise it gathers the matching signatures from the current row onward. Several matches are
   * folded into one function type, starting from the first match. A single match is kept as it is.
   * Generic signatures are held back and appended after all others. An element with no detectable
   * dialect yields an empty list.
   */
  public static @NotNull List<JSRecordType.CallSignature> getUnionSignatures(@NotNull List<? extends List<JSRecordType.CallSignature>> signatureTable,
                                                                             @NotNull PsiElement context) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);

    if (holder == null) return ContainerUtil.emptyList();

    final List<JSRecordType.CallSignature> result = new ArrayList<>();
    final List<JSRecordType.CallSignature> postponed = new ArrayList<>();

    for (int i = 0; i < signatureTable.size(); i++) {
      final List<JSRecordType.CallSignature> signatures = signatureTable.get(i);

      for (JSRecordType.CallSignature signature : signatures) {
        if (result.isEmpty() || TypeScriptSignatureChooser.findMatchedSignature(result, signature, false, true) == null) {
          List<JSRecordType.CallSignature> matchingSignatures = TypeScriptSignatureChooser.findMatchingSignatures(signatureTable, signature, i);

          if (matchingSignatures.size() > 1) {
            JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
            JSFunctionType type = callSignature.getFunctionType();

            boolean postponedAdd = false;
            for (JSRecordType.CallSignature matchingSignature : matchingSignatures) {
              JSFunctionType candidate = matchingSignature.getFunctionType();
              if (type != candidate) {
                // A failed merge with a non-generic candidate is ignored and folding continues
                // with the current type; a failed merge with a generic candidate abandons this
                // group without adding it anywhere.
                JSFunctionType commonFunctionType = getCommonFunctionType(type, candidate, holder);
                if (commonFunctionType != null) {
                  type = commonFunctionType;
                }
                else {
                  if (candidate.hasGenericArguments()) {
                    postponedAdd = true;
                    break;
                  }
                }
              }

              // A generic candidate that did not fail merging is postponed and ends the fold, so
              // no merged signature is added for this group.
              if (candidate.hasGenericArguments()) {
                postponed.add(matchingSignature);
                postponedAdd = true;
                break;
              }
            }

            if (!postponedAdd) {
              result.add(new JSRecordTypeImpl.CallSignatureImpl(callSignature.hasNew(), type));
            }
          }
          else if (matchingSignatures.size() == 1) {
            JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
            JSFunctionType type = callSignature.getFunctionType();

            if (type.hasGenericArguments()) {
              postponed.add(callSignature);
            }
            else {
              result.add(callSignature);
            }
          }
        }

      }
    }

    // Postponed generic signatures always follow the merged and single non-generic ones.
    result.addAll(postponed);

    return result;
  }

  /**
   * Equivalent types return the left one. Otherwise the parameter count comes from
   * getIntersectionParameters, and -1 means the two cannot be merged. At each position the
   * parameter types are merged, and optional, rest and explicit hold only when both sides have
   * them. The return types are merged too, and the result takes the left type's source. For
   * example, `(a: string, b?: number)` and `(a: number)` give one parameter whose type is the
   * common type of string and number.
   */
  private static @Nullable JSFunctionType getCommonFunctionType(@NotNull JSFunctionType lType,
                                                                @NotNull JSFunctionType rType,
                                                                @NotNull DialectOptionHolder holder) {
    if (rType.isEquivalentTo(lType, null)) return lType;

    final int count = getIntersectionParameters(lType, rType);
    if (count == -1) {
      return null;
    }

    final List<JSParameterTypeDecorator> lParameters = lType.getParameters();
    final List<JSParameterTypeDecorator> rParameters = rType.getParameters();

    final List<JSParameterTypeDecorator> resultParameters = new ArrayList<>();
    final int lLength = lParameters.size();
    final int rLength = rParameters.size();

    for (int i = 0; i < count; i++) {
      JSParameterTypeDecorator lDecorator = lLength > i ? lParameters.get(i) : null;
      JSParameterTypeDecorator rDecorator = rLength > i ? rParameters.get(i) : null;

      // A side without a parameter at this position, or one with a rest parameter facing a
      // non-rest one, uses the element type of its trailing rest parameter.
      JSType lParameterType = (lDecorator == null || (lDecorator.isRest() && rDecorator != null && !rDecorator.isRest()))
                              ? getRestComponentType(lParameters)
                              : lDecorator.getSimpleType();

      JSType rParameterType = (rDecorator == null || (rDecorator.isRest() && lDecorator != null && !lDecorator.isRest()))
                              ? getRestComponentType(rParameters)
                              : rDecorator.getSimpleType();

      // A missing decorator borrows the other side's, so the flags below come from the side that
      // has the parameter.
      if (lDecorator == null) {
        lDecorator = rDecorator;
      }

      if (rDecorator == null) {
        rDecorator = lDecorator;
      }

      // Reached only if neither side has a decorator at a position below count; the merge is
      // abandoned with a logged error.
      if (rDecorator == null) {
        Logger.getInstance(JSCompositeTypeImpl.class).error("Incorrect state in signature merging \n" +
                                           "ltype: " + lType.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "\n" +
                                           "rtype: " + rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE));
        return null;
      }

      final JSType parameterType = getCommonTypeWithDialect(holder, lParameterType, rParameterType);

      final boolean isOptional = lDecorator.isOptional() && rDecorator.isOptional();
      final boolean explicit = rDecorator.isExplicitlyDeclared() && lDecorator.isExplicitlyDeclared();
      final boolean isRest = lDecorator.isRest() && rDecorator.isRest();

      resultParameters.add(new JSParameterTypeDecoratorImpl(parameterType, isOptional, isRest, explicit));
    }

    final JSType lReturnType = lType.getReturnType();
    final JSType rReturnType = rType.getReturnType();

    final JSType resultReturn = getCommonTypeWithDialect(holder, lReturnType, rReturnType);

    return new JSFunctionTypeImpl(lType.getSource(), resultParameters, resultReturn);
  }

  /**
   * Intersects the accepted argument ranges. Required `(a, b)` against `(a)` gives a minimum of 2
   * and a maximum of 1, so the result is -1. Equal bounds give that bound. When the common maximum
   * is Integer.MAX_VALUE, the smaller declared parameter count is used instead; otherwise the
   * common maximum is used.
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

    if (commonMinLength > commonMaxLength) {
      return -1;
    }
    return commonMaxLength == commonMinLength ? commonMaxLength :
           (commonMaxLength == Integer.MAX_VALUE ? Math.min(commonCurrentParameters.size(), typeParameters.size()) : commonMaxLength);

  }

  /**
   * Returns the indexable component type of a trailing rest parameter that has a type, and null in
   * all other cases, including an empty list.
   */
  private static @Nullable JSType getRestComponentType(@NotNull List<JSParameterTypeDecorator> parameters) {
    final int size = parameters.size();
    if (size == 0) return null;
    final JSParameterTypeDecorator last = parameters.get(size - 1);
    return last.isRest() && last.getSimpleType() != null
           ? JSTypeUtils.getIndexableComponentType(last.getSimpleType())
           : null;
  }

  /**
   * Merges only when both types are present. If either is missing, or the merge returns null, the
   * result is the left type when non-null and otherwise the right; two nulls give null.
   */
  private static @Nullable JSType getCommonTypeWithDialect(@Nullable DialectOptionHolder holder, final @Nullable JSType lType, final @Nullable JSType rType) {
    JSType parameterType = null;
    if (lType != null && rType != null) {
      parameterType = JSTypeUtils.getCommonType(lType, rType, holder, true);
    }
    return parameterType != null ? parameterType : (lType == null ? rType : lType);
  }

  /**
   * The property survives only if every other member has a property with the same name or a string
   * index signature; otherwise the method returns without adding anything. Index signature types
   * are merged into the accumulated type. The result is optional if any side is optional and
   * readonly if any side is const. The source elements of all contributing properties are gathered
   * into one Union member source.
   */
  private void addCommonPropertyMember(@NotNull Collection<JSRecordType> typesToMerge,
                                       @NotNull List<JSRecordType.TypeMember> resultMembers,
                                       @NotNull JSRecordType.PropertySignature currentProperty) {

    ProgressManager.checkCanceled();

    JSType commonType = null;
    String memberName = currentProperty.getMemberName();
    JSRecordType.MemberSource source = currentProperty.getMemberSource();
    Set<PsiElement> allProps = new HashSet<>(source.getAllSourceElements());
    boolean isOptional = currentProperty.isOptional();
    boolean isReadonly = currentProperty.isConst();

    for (JSRecordType resolvedType : typesToMerge) {
      final JSRecordType.PropertySignature signature = resolvedType.findPropertySignature(memberName);
      if (signature == null) {
        final JSRecordType.IndexSignature indexer = resolvedType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
        if (indexer != null) {
          final PsiElement element = indexer.getMemberSource().getSingleElement();
          final DialectOptionHolder holder = element == null ? null : DialectDetector.dialectOfElement(element);
          commonType = getCommonTypeWithDialect(holder, commonType, indexer.getMemberType());
          continue;
        }
        return;
      }
      if (signature.isOptional()) isOptional = true;
      if (signature.isConst()) isReadonly = true;

      commonType = getCommonPropertyType(signature, currentProperty, commonType);

      allProps.addAll(signature.getMemberSource().getAllSourceElements());
    }

    final String name = currentProperty.getMemberName();
    resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, commonType, isOptional, isReadonly, JSRecordMemberSourceFactory.createSource(allProps, JSRecordType.MemberSourceKind.Union)));
  }

  /**
   * Equivalent properties leave the accumulated type unchanged, or seed it with the current
   * property's type when none exists yet. Same-named properties merge the accumulated type, or the
   * current type when none exists, with the other type. Any other case returns the accumulated
   * type unchanged.
   */
  private @Nullable JSType getCommonPropertyType(@NotNull JSRecordType.PropertySignature typeMember,
                                                 @NotNull JSRecordType.PropertySignature currentProperty,
                                                 final @Nullable JSType commonType) {
    if (currentProperty.isEquivalentTo(typeMember, true)) {
      return commonType == null ? currentProperty.getJSType() : commonType;
    }
    PsiElement sourceElement = getSource().getSourceElement();
    if (StringUtil.equals(currentProperty.getMemberName(), typeMember.getMemberName())) {
      final JSType type1 = currentProperty.getJSType();
      final JSType type2 = typeMember.getJSType();
      final DialectOptionHolder holder = sourceElement == null ? null : DialectDetector.dialectOfElement(sourceElement);
      return getCommonTypeWithDialect(holder, ObjectUtils.coalesce(commonType, type1), type2);
    }
    return commonType;
  }

  @Override
  public final boolean isAnyType() {
    return myAnyType;
  }

  /**
   * never members are reported as skippable for the base class's presentable text.
   */
  @Override
  protected boolean skipTypeFromPresentable(JSType t) {
    return t instanceof TypeScriptNeverJSTypeImpl;
  }

}
